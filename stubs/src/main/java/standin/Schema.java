// Part of the host stand-in: the entity metadata, read from plain resources - the module's own
// entities (hbpm-entities.json, shipped with the module), the other apps' entities that the
// module reads (host-entities.json, in stubs/) and the records the platform stand-in keeps
// (platform-entities.json, in stubs/). Each entity lists its fields as
// "kind[ target][|caption]" or as an object {kind, ref, caption, items, fields}; kinds are text,
// mltext, long, int, decimal, boolean, date, datetime, combo, basedata, user, mulbasedata, entry.
// "storage" makes an entity number share the records (and fields) of another; "sameFieldsAs" gives
// it the fields of another but records of its own.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.UserProp;

/**
 * Builds entity types lazily from the merged JSON resources and caches each type once built; a
 * later resource's entity replaces an earlier one with the same number.
 */
public final class Schema {
    private static final String[] RESOURCES = {"hbpm-entities.json", "host-entities.json", "platform-entities.json"};
    private static JSONObject specs;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Schema() {
    }

    /** The type of an entity number, or null for an unknown one. */
    public static synchronized MainEntityType type(String entity) {
        if (entity == null || !specs().containsKey(entity)) {
            return null;
        }
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject spec = specs().getJSONObject(entity);
            type = new BasedataEntityType(entity);
            type.setAppId(spec.getString("app"));
            TYPES.put(entity, type);
            addFields(type, fieldsOf(spec));
        }
        return type;
    }

    /** The entity whose records an entity number reads and writes. */
    public static String storageOf(String entity) {
        JSONObject spec = specs().getJSONObject(entity);
        if (spec == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return spec.containsKey("storage") ? spec.getString("storage") : entity;
    }

    /** The list columns of an entity's list form ("list" in the schema), or null. */
    public static List<String> listColumnsOf(String entity) {
        JSONObject spec = specs().getJSONObject(entity);
        return spec == null || !spec.containsKey("list") ? null : spec.getJSONArray("list").toJavaList(String.class);
    }

    /** The property a basedata field shows ("displayProp" in the schema, else "name"). */
    public static String displayPropOf(String entity, String field) {
        Object raw = fieldsOf(specs().getJSONObject(entity)).get(field);
        return raw instanceof JSONObject && ((JSONObject) raw).containsKey("displayProp")
                ? ((JSONObject) raw).getString("displayProp") : "name";
    }

    private static JSONObject fieldsOf(JSONObject spec) {
        // storage is followed before sameFieldsAs, recursively, and fields declared on the entity
        // itself win over both.
        if (!spec.containsKey("fields") && spec.containsKey("storage")) {
            return fieldsOf(specs().getJSONObject(spec.getString("storage")));
        }
        if (!spec.containsKey("fields") && spec.containsKey("sameFieldsAs")) {
            return fieldsOf(specs().getJSONObject(spec.getString("sameFieldsAs")));
        }
        return spec.getJSONObject("fields");
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        // Every type, each entry row type included, starts with a long id, and a reference field
        // without its own key_id field gains a long companion, e.g. a basedata field dept adds
        // dept_id.
        type.addProperty(property(new LongProp(), "id", "long", "ID", null, null));
        for (String key : fields.keySet()) {
            Object raw = fields.get(key);
            JSONObject field = raw instanceof JSONObject ? (JSONObject) raw : parse(raw.toString());
            String kind = field.getString("kind");
            String ref = field.getString("ref");
            String caption = field.getString("caption");
            DynamicProperty property;
            switch (kind) {
                case "entry":
                    EntityType rowType = new EntityType(key);
                    addFields(rowType, field.getJSONObject("fields"));
                    property = property(new EntryProp(), key, kind, caption, null, rowType);
                    break;
                case "mulbasedata":
                    DynamicObjectType itemType = new DynamicObjectType(key);
                    itemType.addProperty(property(new LongProp(), "id", "long", "ID", null, null));
                    itemType.addProperty(property(new BasedataProp(), "fbasedataid", "basedata", caption, ref, null));
                    itemType.addProperty(property(new LongProp(), "fbasedataid_id", "refid", caption, null, null));
                    property = property(new MulBasedataProp(), key, kind, caption, ref, itemType);
                    break;
                case "combo":
                    ComboProp combo = new ComboProp();
                    JSONObject items = field.getJSONObject("items");
                    if (items != null) {
                        items.forEach((value, text) -> combo.getItems().put(value, String.valueOf(text)));
                    }
                    property = property(combo, key, kind, caption, null, null);
                    break;
                default:
                    property = property(newProperty(kind), key, kind, caption, ref, null);
            }
            type.addProperty(property);
            if (property.isReference() && !fields.containsKey(key + "_id")) {
                type.addProperty(property(new LongProp(), key + "_id", "refid", caption, null, null));
            }
        }
    }

    private static DynamicProperty newProperty(String kind) {
        switch (kind) {
            case "basedata":
                return new BasedataProp();
            case "user":
                return new UserProp();
            case "mltext":
                return new MuliLangTextProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "long":
                return new LongProp();
            case "text":
            case "int":
            case "decimal":
                return new FieldProp();
            default:
                throw new IllegalArgumentException("Unknown field kind " + kind);
        }
    }

    private static DynamicProperty property(DynamicProperty property, String name, String kind, String caption,
                                            String ref, DynamicObjectType itemType) {
        // A user field with no target refers to bos_user.
        property.init(name, kind, caption, "user".equals(kind) && ref == null ? "bos_user" : ref, itemType);
        return property;
    }

    /**
     * Shorthand "basedata bd_org|Org" gives kind basedata, ref bd_org and caption Org; all text
     * after the first bar is the caption.
     */
    private static JSONObject parse(String shorthand) {
        JSONObject field = new JSONObject();
        int bar = shorthand.indexOf('|');
        String head = bar < 0 ? shorthand : shorthand.substring(0, bar);
        if (bar >= 0) {
            field.put("caption", shorthand.substring(bar + 1));
        }
        String[] parts = head.trim().split("\\s+");
        field.put("kind", parts[0]);
        if (parts.length > 1) {
            field.put("ref", parts[1]);
        }
        return field;
    }

    /**
     * The resources are read and merged once; a missing resource or a read failure throws
     * IllegalStateException.
     */
    private static JSONObject specs() {
        if (specs == null) {
            JSONObject all = new JSONObject();
            for (String resource : RESOURCES) {
                try (InputStream in = Schema.class.getClassLoader().getResourceAsStream(resource)) {
                    if (in == null) {
                        throw new IllegalStateException("Missing schema resource " + resource);
                    }
                    all.putAll(JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read schema resource " + resource, e);
                }
            }
            specs = all;
        }
        return specs;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
