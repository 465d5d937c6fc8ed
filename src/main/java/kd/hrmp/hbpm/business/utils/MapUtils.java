/*
 * Builds small insertion-ordered maps in one call. Unlike Map.of or ImmutableMap.of, null values
 * are kept and the result can still be changed.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapUtils {

    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2, String k3, Object v3,
                                         String k4, Object v4) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        return map;
    }
}
