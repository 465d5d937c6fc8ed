// Part of the host stand-in: replaces the haos app's batch admin-org query service, answering from
// the haos_adminorgdetail records of the store (the version valid on the given day, see Versions;
// an org's parent is its parentorg business object).
package standin.remote;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class HAOSBatchAdminOrgInfoQueryService {
    private static final String ENTITY = "haos_adminorgdetail";

    private HAOSBatchAdminOrgInfoQueryService() {
    }

    /** One map {"orgId": id} per org below the given ones (any depth) on the day. */
    public static List<Map<String, Long>> querySubOrgToList(List<Long> adminOrgIds, Date day, Object unused) {
        Map<Long, List<Long>> children = new HashMap<>();
        Versions.validOn(ENTITY, null, day).forEach((boid, org) ->
                children.computeIfAbsent(org.getLong("parentorg"), parent -> new ArrayList<>()).add(boid));
        Set<Long> found = new LinkedHashSet<>();
        Deque<Long> open = new ArrayDeque<>(adminOrgIds);
        while (!open.isEmpty()) {
            for (Long child : children.getOrDefault(open.poll(), new ArrayList<>())) {
                if (found.add(child)) {
                    open.add(child);
                }
            }
        }
        List<Map<String, Long>> result = new ArrayList<>();
        for (Long id : found) {
            Map<String, Long> row = new HashMap<>();
            row.put("orgId", id);
            result.add(row);
        }
        return result;
    }

    /** The org record valid on the day, keyed by the org's business-object id. */
    public static Map<Long, DynamicObject> queryAdminOrgDetailInfoByBoidToMap(List<Long> orgBoIds, Date day, Object unused) {
        return Versions.validOn(ENTITY, orgBoIds, day);
    }

    /** {"longnumber": structlongnumber} of each org on the day, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> queryOrgStructToMap(List<Long> adminOrgIds, Date day, Boolean flag) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        Versions.validOn(ENTITY, adminOrgIds, day).forEach((boid, org) -> {
            Map<String, Object> struct = new HashMap<>();
            struct.put("longnumber", org.getString("structlongnumber"));
            result.put(String.valueOf(boid), struct);
        });
        return result;
    }
}
