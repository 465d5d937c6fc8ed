// Stand-in for the host platform's list column description.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractColumnDesc {
    private final String fieldKey;
    private int formatType;

    protected AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFormaType(int formatType) {
        this.formatType = formatType;
    }

    public int getFormaType() {
        return formatType;
    }

    public abstract Object getValue(DynamicObject row);
}
