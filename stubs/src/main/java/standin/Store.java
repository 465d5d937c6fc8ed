// Part of the host stand-in: the in-memory store behind the ORM helpers. It keeps one table of
// records per storage entity (see Schema), with references held as ids. Reads hand out copies;
// saves give new records (and entry rows) ids from the one id counter that DB.genGlobalLongIds
// also uses, stamp an unset createtime on a new record, and replace the stored record.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final long FIRST_ID = 100_000L;
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static long nextId = FIRST_ID;

    private Store() {
    }

    public static synchronized long[] newIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    /** The records of an entity that satisfy every filter, as copies typed by that entity. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        MainEntityType type = typeOf(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject copy = stored.copyTo(type);
            if (QFilter.matchesAll(filters, copy)) {
                result.add(copy);
            }
        }
        return result;
    }

    /** A copy of one record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = pk == null ? null : table(entity).get(Long.valueOf(pk.toString()));
        return stored == null ? null : stored.copyTo(typeOf(entity));
    }

    /** The record a reference points at; a record the store does not hold keeps just its id. */
    public static DynamicObject reference(String entity, long id) {
        DynamicObject found = find(entity, id);
        if (found == null) {
            found = new DynamicObject(typeOf(entity));
            found.set("id", id);
        }
        return found;
    }

    /** Inserts or replaces a record of its own entity; see save(entity, record). */
    public static void save(DynamicObject record) {
        save(record.getDataEntityType().getName(), record);
    }

    /**
     * Inserts or replaces a record in an entity's table, matching its properties by name; a record
     * or entry row without an id gets a new one.
     */
    public static synchronized void save(String entity, DynamicObject record) {
        assignIds(record);
        DynamicObject stored = record.copyTo(typeOf(Schema.storageOf(entity)));
        table(entity).put(stored.getLong("id"), stored);
        nextId = Math.max(nextId, stored.getLong("id") + 1);
    }

    public static synchronized void delete(String entity, Collection<?> ids) {
        for (Object id : ids) {
            table(entity).remove(Long.valueOf(id.toString()));
        }
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
        nextId = FIRST_ID;
    }

    /** A copy of every table, for a rollback. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, table) -> copy.put(name, new LinkedHashMap<>(table)));
        return copy;
    }

    /** The records saved or changed since a snapshot, as text, one line each. */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> changesSince(Object snapshot) {
        Map<String, LinkedHashMap<Long, DynamicObject>> before = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
        List<String> changes = new ArrayList<>();
        tables.forEach((name, table) -> table.forEach((id, record) -> {
            DynamicObject old = before.getOrDefault(name, new LinkedHashMap<>()).get(id);
            if (old != record) {
                changes.add((old == null ? "saved   " : "changed ") + record);
            }
        }));
        before.forEach((name, table) -> table.keySet().stream()
                .filter(id -> !tables.getOrDefault(name, new LinkedHashMap<>()).containsKey(id))
                .forEach(id -> changes.add("deleted " + name + "{id=" + id + "}")));
        return changes;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
    }

    private static void assignIds(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", newIds(1)[0]);
            DynamicProperty createTime = record.getDataEntityType().getProperty("createtime");
            if (createTime != null && "datetime".equals(createTime.getKind()) && record.get("createtime") == null) {
                record.set("createtime", new Date());
            }
        }
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if (((DynamicProperty) property).isCollection()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : rows) {
                    assignIds(row);
                }
            }
        }
    }

    private static MainEntityType typeOf(String entity) {
        MainEntityType type = Schema.type(entity);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return type;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Schema.storageOf(entity), name -> new LinkedHashMap<>());
    }
}
