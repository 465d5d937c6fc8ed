// Part of the host stand-in: a DataSet over rows already read, from the store or from H2.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListDataSet implements DataSet {
    private final List<Row> rows = new ArrayList<>();
    private boolean closed;

    public static ListDataSet of(DynamicObject[] records) {
        ListDataSet dataSet = new ListDataSet();
        for (DynamicObject record : records) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (IDataEntityProperty column : record.getDataEntityType().getProperties()) {
                row.put(column.getName(), record.get(column.getName()));
            }
            dataSet.add(row);
        }
        return dataSet;
    }

    public void add(Map<String, Object> values) {
        Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        row.putAll(values);
        rows.add(new MapRow(row));
    }

    /**
     * Each call starts a fresh pass over the same rows, so this data set can be read any number of
     * times until it is closed, unlike the platform's DataSet, which can be iterated only once.
     */
    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return rows.iterator();
    }

    @Override
    public void close() {
        closed = true;
    }

    private static final class MapRow implements Row {
        private final Map<String, Object> values;

        private MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String column) {
            if (!values.containsKey(column)) {
                throw new IllegalArgumentException("No column " + column);
            }
            return values.get(column);
        }

        @Override
        public Long getLong(String column) {
            Object value = get(column);
            return value == null ? null : Long.valueOf(value.toString().trim());
        }

        @Override
        public Boolean getBoolean(String column) {
            Object value = get(column);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            String text = value == null ? "" : value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }

        @Override
        public String getString(String column) {
            Object value = get(column);
            return value == null ? null : value.toString();
        }
    }
}
