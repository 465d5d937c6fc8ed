// Stand-in for the host platform's design-time date (and date-time) field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class DateTimeField extends EntityItem {
    public DateTimeField(String key, LocaleString name) {
        super(key, name);
    }
}
