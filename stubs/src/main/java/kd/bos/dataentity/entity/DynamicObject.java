// Stand-in for the host platform's ORM record. Values are held by property name and typed by the
// schema (standin.Schema). A reference holds the referenced id until it is read as an object; it
// is then loaded from the in-memory store (standin.Store). Dotted paths (adminorg.id,
// parent.name), ref-id columns (org_id) and entry rows work as the module's callers read them. A
// simple field never set reads as its type's default (int, long, decimal 0, boolean false).
// Equality is identity, as on the host.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) property;
            if (dp.isCollection()) {
                values.put(dp.getName(), new DynamicObjectCollection(dp.getItemType()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : changed) {
            properties.add(type.getProperty(name));
        }
        return new DataEntityState(properties);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            throw unknown(name);
        }
        DynamicProperty head = property(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head.isReference()) {
            Object raw = values.get(head.getName());
            if ("id".equals(rest)) {
                return raw == null ? null : idOf(raw);
            }
            DynamicObject ref = getDynamicObject(head.getName());
            return ref == null ? null : ref.get(rest);
        }
        if (head.isCollection()) {
            DynamicObjectCollection rows = getDynamicObjectCollection(head.getName());
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        throw unknown(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                throw unknown(name);
            }
            DynamicProperty head = property(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (!head.isReference()) {
                throw unknown(name);
            }
            if ("id".equals(rest)) {
                set(head.getName(), value);
            } else if (getDynamicObject(head.getName()) != null) {
                getDynamicObject(head.getName()).set(rest, value);
            }
            return;
        }
        if ("refid".equals(property.getKind())) {
            set(refOf(property), value);
            return;
        }
        values.put(name, convert(property, value));
        changed.add(name);
    }

    public long getLong(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null && property.isReference()) {
            Object raw = values.get(name);
            return raw == null ? 0L : idOf(raw);
        }
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicProperty property = property(name);
            value = new DynamicObjectCollection(property.getItemType());
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return LocaleString.of(value.toString());
    }

    /**
     * Stand-in internals: a deep copy that keeps references as ids, as the store holds them. The
     * copy's type may differ (a record shared by two entity numbers); properties are matched by name.
     */
    public DynamicObject copyTo(DynamicObjectType targetType) {
        DynamicObject copy = new DynamicObject(targetType);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            DynamicProperty property = targetType.getProperty(entry.getKey());
            if (property == null) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copyTo(property.getItemType()));
                }
            } else if (value instanceof DynamicObject) {
                copy.values.put(entry.getKey(), idOf(value));
            } else if (value instanceof LocaleString) {
                copy.values.put(entry.getKey(), LocaleString.fromMap((LocaleString) value));
            } else {
                copy.values.put(entry.getKey(), value);
            }
        }
        return copy;
    }

    /** Stand-in internals: the referenced value as stored (an id, an object or null), unresolved. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values.get(property.getName());
            if (value == null || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
                continue;
            }
            if (value instanceof DynamicObject) {
                value = idOf(value);
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ").append(property.getName()).append('=').append(value);
        }
        return text.append('}').toString();
    }

    private Object read(DynamicProperty property) {
        String name = property.getName();
        if ("refid".equals(property.getKind())) {
            Object raw = values.get(refOf(property));
            return raw == null ? 0L : idOf(raw);
        }
        Object value = values.get(name);
        if (property.isReference() && value instanceof Long) {
            value = Store.reference(property.getRefEntity(), (Long) value);
            values.put(name, value);
        }
        return value == null ? defaultOf(property.getKind()) : value;
    }

    /** What a simple field never set reads as: its type's default; other kinds read null. */
    private static Object defaultOf(String kind) {
        switch (kind) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static String refOf(DynamicProperty refIdProperty) {
        String name = refIdProperty.getName();
        return name.substring(0, name.length() - "_id".length());
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw unknown(name);
        }
        return property;
    }

    private IllegalArgumentException unknown(String name) {
        return new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private static long idOf(Object value) {
        return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return idOf(value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static Object convert(DynamicProperty property, Object value) {
        String kind = property.getKind();
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "basedata":
            case "user":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : id;
            case "entry":
            case "mulbasedata":
                return value;
            case "boolean":
                return toBoolean(value);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                return toLong(value);
            case "decimal":
                return new BigDecimal(value.toString());
            case "mltext":
                return value instanceof ILocaleString ? value : LocaleString.of(value.toString());
            case "text":
            case "combo":
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
            case "date":
                return value instanceof Date ? value : parseDate(value.toString());
            case "datetime":
                return value instanceof Timestamp ? value
                        : new Timestamp((value instanceof Date ? (Date) value : parseDate(value.toString())).getTime());
            default:
                return value;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
