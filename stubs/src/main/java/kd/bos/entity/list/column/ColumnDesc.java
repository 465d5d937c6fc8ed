// Stand-in for the host platform's column formatter of one field: the display value of that field
// in a row (a basedata gives {name, number}; format type 2 gives combo captions and yes/no).
package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;

public class ColumnDesc extends AbstractColumnDesc {
    private final DynamicProperty property;

    public ColumnDesc(String fieldKey, DynamicProperty property) {
        super(fieldKey);
        this.property = property;
    }

    @Override
    public Object getValue(DynamicObject row) {
        String key = getFieldKey();
        if (property instanceof BasedataProp) {
            DynamicObject ref = row.getDynamicObject(key);
            return ref == null ? new Object[]{null, null}
                    : new Object[]{ref.getString("name"), ref.getString("number")};
        }
        if (property instanceof ComboProp && getFormaType() == 2) {
            return ((ComboProp) property).getItems().get(row.getString(key));
        }
        if (property instanceof BooleanProp && getFormaType() == 2) {
            return row.getBoolean(key) ? "是" : "否";
        }
        if (property instanceof DateTimeProp) {
            Date date = row.getDate(key);
            String pattern = property instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return date == null ? null : new SimpleDateFormat(pattern).format(date);
        }
        return row.getString(key);
    }
}
