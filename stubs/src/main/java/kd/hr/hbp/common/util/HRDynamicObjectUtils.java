// Stand-in for the HR platform's record helpers. copy fills the target with the source's values of
// every property the target declares (and the source has), entries as new row copies; the primary
// key "id" is not copied, so the target stays a new record (and its rows new rows).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            String name = field.getName();
            if ("id".equals(name) || "refid".equals(field.getKind()) || !source.containsProperty(name)) {
                continue;
            }
            if (field.isCollection()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew());
                }
            } else if (field.isReference()) {
                target.set(name, source.getRaw(name));
            } else {
                Object value = source.get(name);
                target.set(name, value instanceof LocaleString ? LocaleString.fromMap((LocaleString) value) : value);
            }
        }
    }
}
