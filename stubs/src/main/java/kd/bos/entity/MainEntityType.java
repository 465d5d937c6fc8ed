// Stand-in for the host platform's main entity type: the entity with its entries and its app.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getItemType();
                entities.put(rowType.getName(), (EntityType) rowType);
            }
        }
        return entities;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
