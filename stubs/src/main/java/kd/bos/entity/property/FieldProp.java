// Stand-in for the host platform's plain field property (text, integer, decimal, long).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;

public class FieldProp extends DynamicProperty implements IFieldHandle {
    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new ColumnDesc(listField.getFieldKey(), this);
    }
}
