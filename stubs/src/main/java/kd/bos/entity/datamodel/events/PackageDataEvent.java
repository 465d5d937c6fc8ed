// Stand-in for the host platform's list-cell formatting event: the column (source), the row, and
// the display value a handler sets.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {
    private final Object source;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData) {
        this.source = source;
        this.rowData = rowData;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
