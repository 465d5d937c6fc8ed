// Stand-in for the host platform's entity type (a main entity or one of its entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields of this (sub)entity, without its entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
