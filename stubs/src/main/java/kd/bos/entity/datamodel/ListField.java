// Stand-in for the host platform's list field: the key and property a column formats.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {
    private final String fieldKey;
    private IDataEntityProperty fieldProp;

    public ListField(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
