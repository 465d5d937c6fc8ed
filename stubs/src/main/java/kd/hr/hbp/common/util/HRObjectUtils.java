// Stand-in for the HR platform's object helpers.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    private HRObjectUtils() {
    }

    /** True for null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
