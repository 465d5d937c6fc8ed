// Stand-in for the HR platform's field-aware date formatting: a date field shows its day
// (yyyy-MM-dd), a date-time field (kind "datetime" in standin.Schema) also its time.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import standin.Schema;

public class HRInteDateTimeUtil {
    private HRInteDateTimeUtil() {
    }

    public static String formatDate(String entityNumber, String fieldKey, Date value) {
        if (value == null) {
            return null;
        }
        MainEntityType type = Schema.type(entityNumber);
        DynamicProperty field = type == null ? null : type.getProperty(fieldKey);
        boolean withTime = field != null && "datetime".equals(field.getKind());
        return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(value);
    }
}
