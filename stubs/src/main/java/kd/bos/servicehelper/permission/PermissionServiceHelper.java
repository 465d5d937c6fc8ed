// Stand-in for the host platform's functional-permission service. A grant is a perm_orgperm record
// of the in-memory store: user, appid, entity, permitem, orgview and either allorgs or one orgid.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The orgs of the view on which the user holds the permission item of the app's entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
                                                  String permItemId, boolean flag) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : Store.select("perm_orgperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("orgview", "=", viewType), new QFilter("appid", "=", appId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)})) {
            all |= grant.getBoolean("allorgs");
            if (grant.getLong("orgid") != 0L && !orgs.contains(grant.getLong("orgid"))) {
                orgs.add(grant.getLong("orgid"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
