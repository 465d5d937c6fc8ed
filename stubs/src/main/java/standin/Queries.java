// Part of the host stand-in: the shapes the ORM helpers hand back - select lists, flat rows
// (one column per select item, a reference as its id), order-by and top.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Shapes stored records into ORM-style results: select lists split on commas, flat rows holding
 * the first value found at each selected path (a multilingual value as its local text), and
 * in-place sorts by an order-by string.
 */
public final class Queries {
    private Queries() {
    }

    /** The items of a select list, trimmed, without blanks or repeats. */
    public static List<String> selectItems(String selectFields) {
        Set<String> items = new LinkedHashSet<>();
        if (selectFields != null) {
            for (String item : selectFields.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return new ArrayList<>(items);
    }

    /** Flat rows with exactly the selected columns; a reference column holds the referenced id. */
    public static DynamicObject[] flatRows(String entity, String selectFields, List<DynamicObject> records) {
        List<String> items = selectItems(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String item : items) {
            DynamicProperty column = new FieldProp();
            column.init(item, "flat", item, null, null);
            rowType.addProperty(column);
        }
        DynamicObject[] rows = new DynamicObject[records.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new DynamicObject(rowType);
            for (String item : items) {
                List<Object> values = QFilter.valuesAt(records.get(i), item);
                Object value = values.isEmpty() ? null : values.get(0);
                rows[i].set(item, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
            }
        }
        return rows;
    }

    /** Sorts by an order-by such as "bsed desc, number asc" (null or blank keeps the order). */
    public static <T extends DynamicObject> List<T> sort(List<T> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return records;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> compareValues(first(a, field), first(b, field));
            next = desc ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        records.sort(order);
        return records;
    }

    private static Object first(DynamicObject record, String field) {
        DynamicProperty property = record.getDataEntityType().getProperty(field);
        if (property == null) {
            property = caseInsensitive(record.getDataEntityType(), field);
        }
        List<Object> values = QFilter.valuesAt(record, property == null ? field : property.getName());
        return values.isEmpty() ? null : values.get(0);
    }

    private static DynamicProperty caseInsensitive(DynamicObjectType type, String field) {
        return type.getProperties().stream().filter(p -> p.getName().equalsIgnoreCase(field))
                .map(p -> (DynamicProperty) p).findFirst().orElse(null);
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // A null sorts before any value, so an ascending part puts nulls first and a desc
            // part, through reversed(), puts them last.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer order = QFilter.compare(a, b);
        return order == null ? 0 : order;
    }
}
