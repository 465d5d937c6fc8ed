// Stand-in for the host platform's field-handle interface: a property that can format list columns.
package kd.bos.entity.property;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IFieldHandle {
    AbstractColumnDesc getListColumnDesc(ListField listField);
}
