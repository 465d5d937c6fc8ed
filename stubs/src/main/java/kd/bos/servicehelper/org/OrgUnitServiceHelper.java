// Stand-in for the host platform's org-tree service. The tree is that of the administrative orgs
// (the only view the module asks for): the current haos_adminorgdetail records (id == boid)
// linked through parentorg.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** One map {"id": org id} per org below the root, at any depth, parents before children. */
    public static List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : Store.select("haos_adminorgdetail", new QFilter[]{new QFilter("iscurrentversion", "=", true)})) {
            children.computeIfAbsent(org.getLong("parentorg"), parent -> new ArrayList<>()).add(org.getLong("id"));
        }
        Set<Long> found = new LinkedHashSet<>();
        Deque<Long> open = new ArrayDeque<>();
        open.add(param.getId());
        while (!open.isEmpty()) {
            for (Long child : children.getOrDefault(open.poll(), new ArrayList<>())) {
                if (!child.equals(param.getId()) && found.add(child)) {
                    open.add(child);
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : found) {
            Map<String, Object> node = new HashMap<>();
            node.put("id", id);
            result.add(node);
        }
        return result;
    }
}
