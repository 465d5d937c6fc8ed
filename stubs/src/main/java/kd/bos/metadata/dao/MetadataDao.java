// Stand-in for the host platform's design metadata store, answered from the schema
// (standin.Schema). An entity number the schema holds gets a metadata id on first lookup; reading
// that id gives the entity's fields as designer items, in schema order.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import standin.Schema;

public class MetadataDao {
    private static final Map<String, String> ID_BY_NUMBER = new HashMap<>();
    private static final Map<String, String> NUMBER_BY_ID = new HashMap<>();

    private MetadataDao() {
    }

    /** The metadata id of an entity (or its form; both share it), or null for an unknown number. */
    public static synchronized String getIdByNumber(String number, MetaCategory category) {
        if (Schema.type(number) == null) {
            return null;
        }
        String id = ID_BY_NUMBER.get(number);
        if (id == null) {
            id = "meta" + (ID_BY_NUMBER.size() + 1);
            ID_BY_NUMBER.put(number, id);
            NUMBER_BY_ID.put(id, number);
        }
        return id;
    }

    /** The EntityMetadata of a metadata id, or null for an unknown id. */
    public static synchronized Object readRuntimeMeta(String id, MetaCategory category) {
        String number = NUMBER_BY_ID.get(id);
        if (number == null) {
            return null;
        }
        MainEntityType type = Schema.type(number);
        EntityMetadata metadata = new EntityMetadata();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            String kind = field.getKind();
            if ("id".equals(field.getName()) || "refid".equals(kind) || "entry".equals(kind)) {
                continue;
            }
            metadata.getItems().add(item(number, field));
        }
        return metadata;
    }

    private static EntityItem item(String number, DynamicProperty field) {
        String key = field.getName();
        LocaleString name = field.getDisplayName();
        switch (field.getKind()) {
            case "mulbasedata":
                return new MulBasedataField(key, name, Schema.displayPropOf(number, key));
            case "basedata":
            case "user":
                return new BasedataField(key, name, Schema.displayPropOf(number, key));
            case "date":
            case "datetime":
                return new DateTimeField(key, name);
            case "combo":
                ComboField combo = new ComboField(key, name);
                ((ComboProp) field).getItems().forEach((value, caption) ->
                        combo.getItems().add(new ComboItem(value, LocaleString.of(caption))));
                return combo;
            default:
                return new EntityItem(key, name);
        }
    }
}
