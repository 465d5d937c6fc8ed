// Stand-in for the host platform's runtime type of a DynamicObject: an entity number and its
// ordered, typed properties, built from the schema resources by standin.Schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return new LinkedHashMap<>(properties);
    }
}
