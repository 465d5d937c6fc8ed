// Stand-in for the host platform's query filter, evaluated in memory against records of the
// stand-in store. A filter is one condition followed by nested filters joined with and/or, each
// nested filter being one parenthesised unit, evaluated left to right. Paths walk references
// (parent.id, changescene.changeoperate.id), entries and multi-basedata rows. As with the host's
// join of entry tables, a record matches when one choice of a row per entry used satisfies all the
// filters together (two conditions on one entry must hold on the same row). An empty reference
// counts as id 0; an empty text as "".
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * matchesAll first collects each entry named as the first segment of a path in any filter or nest.
 * It then tries every combination of one row per entry, binding an empty entry as null so that
 * conditions on it reach no values. A filter tests its own condition and then folds its nests
 * strictly left to right with no precedence: with a false, b true and c true, a.and(b).or(c) gives
 * (false and true) or true, which is true. A condition holds when any reached value passes, so a
 * path reaching no values fails even for "!=" or "not in". The operator is trimmed and
 * lower-cased. "in" checks each item of a collection, an array or a single value. Other operators
 * use compare, and an incomparable pair fails. compare unwraps locale text and records to their
 * locale value or primary key, and treats "1" or "true" as a true boolean. Numbers are compared
 * through their text as BigDecimal, so 5 equals "5.0". The path "1" is the constant 1.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a record satisfies this filter, the entries' rows being those bound. */
    private boolean matches(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean result = condition(row, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(row, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /**
     * Stand-in internals: whether a record satisfies every filter of the array (nulls are skipped),
     * with one row of each entry that the filters reach bound for all of them.
     */
    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        List<String> entries = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectEntries(row, entries);
                }
            }
        }
        return matchesAll(filters, row, entries, 0, new HashMap<>());
    }

    private static boolean matchesAll(QFilter[] filters, DynamicObject row, List<String> entries, int next,
                                      Map<String, DynamicObject> bound) {
        if (next == entries.size()) {
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null && !filter.matches(row, bound)) {
                    return false;
                }
            }
            return true;
        }
        DynamicObjectCollection rows = row.getDynamicObjectCollection(entries.get(next));
        for (DynamicObject entryRow : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
            bound.put(entries.get(next), entryRow);
            if (matchesAll(filters, row, entries, next + 1, bound)) {
                return true;
            }
        }
        return false;
    }

    private void collectEntries(DynamicObject row, List<String> entries) {
        int dot = property.indexOf('.');
        DynamicProperty head = dot < 0 ? null : row.getDataEntityType().getProperty(property.substring(0, dot));
        if (head != null && head.isCollection() && !entries.contains(head.getName())) {
            entries.add(head.getName());
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectEntries(row, entries);
        }
    }

    /** Stand-in internals: orders two values the way the filter compares them; null when incomparable. */
    public static Integer compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right ? 0 : null;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        if (left instanceof Number || right instanceof Number) {
            try {
                return new BigDecimal(left.toString().trim()).compareTo(new BigDecimal(right.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return left.toString().compareTo(right.toString());
    }

    /** Stand-in internals: the values a path reaches on a record, with empty ones as 0 / "" / false. */
    public static List<Object> valuesAt(DynamicObject row, String path) {
        return valuesAt(row, path, null);
    }

    /** As above; an entry named in bound contributes only its bound row (none when null). */
    private static List<Object> valuesAt(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        DynamicProperty exact = row.getDataEntityType().getProperty(path);
        if (exact != null) {
            return Collections.singletonList(normalise(exact, exact.isReference() ? row.getRaw(path) : row.get(path)));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Entity " + row.getDataEntityType().getName() + " has no property " + path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty headProperty = row.getDataEntityType().getProperty(head);
        List<Object> found = new ArrayList<>();
        if (headProperty != null && headProperty.isCollection()) {
            Iterable<DynamicObject> entryRows = bound == null || !bound.containsKey(head) ? row.getDynamicObjectCollection(head)
                    : bound.get(head) == null ? Collections.<DynamicObject>emptyList() : Collections.singletonList(bound.get(head));
            for (DynamicObject entryRow : entryRows) {
                found.addAll(valuesAt(entryRow, rest));
            }
            return found;
        }
        if (headProperty != null && headProperty.isReference() && "id".equals(rest)) {
            return Collections.singletonList(normalise(headProperty, row.getRaw(head)));
        }
        DynamicObject ref = row.getDynamicObject(head);
        return ref == null ? Collections.singletonList(null) : valuesAt(ref, rest);
    }

    private boolean condition(DynamicObject row, Map<String, DynamicObject> bound) {
        List<Object> candidates = "1".equals(property) ? Collections.singletonList(1) : valuesAt(row, property, bound);
        for (Object candidate : candidates) {
            if (test(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object fieldValue) {
        switch (cp) {
            case "in":
                return contains(fieldValue);
            case "not in":
                return !contains(fieldValue);
            default:
                Integer order = compare(fieldValue, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case "=":
                        return order == 0;
                    case "!=":
                    case "<>":
                        return order != 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("Unsupported compare operator " + cp);
                }
        }
    }

    private boolean contains(Object fieldValue) {
        for (Object item : items(value)) {
            Integer order = compare(fieldValue, item);
            if (order != null && order == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static Object normalise(DynamicProperty property, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        String kind = property.getKind();
        if (property.isReference() || "refid".equals(kind)) {
            return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id")
                    : value == null ? 0L : value;
        }
        if (value == null) {
            switch (kind) {
                case "boolean":
                    return false;
                case "text":
                case "combo":
                case "mltext":
                    return "";
                case "long":
                case "int":
                case "decimal":
                    return 0L;
                default:
                    return null;
            }
        }
        return value;
    }

    private static Object plain(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value != null && value.getClass().isArray() ? items(value) : value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
