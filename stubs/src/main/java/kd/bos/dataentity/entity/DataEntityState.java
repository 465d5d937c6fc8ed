// Stand-in for the host platform's change state of a DynamicObject: the properties set since load.
package kd.bos.dataentity.entity;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private final List<IDataEntityProperty> bizChangedProperties;

    public DataEntityState(List<IDataEntityProperty> bizChangedProperties) {
        this.bizChangedProperties = bizChangedProperties;
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return bizChangedProperties;
    }
}
