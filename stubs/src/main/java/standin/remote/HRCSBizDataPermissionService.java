// Part of the host stand-in: replaces the hrcs app's business data-permission service. A grant is an
// hrcs_dataperm record: user, appid, entity, permitem, propkey and either allorgs or one adminorg.
package standin.remote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import standin.Store;

public final class HRCSBizDataPermissionService {
    private HRCSBizDataPermissionService() {
    }

    /** The admin orgs on which the user may see the entity's data through the property. */
    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber,
                                                               String permItemId, String propKey) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : Store.select("hrcs_dataperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("appid", "=", appId), new QFilter("entity", "=", entityNumber),
                new QFilter("permitem", "=", permItemId), new QFilter("propkey", "=", propKey)})) {
            all |= grant.getBoolean("allorgs");
            if (grant.getLong("adminorg") != 0L && !orgs.contains(grant.getLong("adminorg"))) {
                orgs.add(grant.getLong("adminorg"));
            }
        }
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(all);
        result.setHasPermOrgs(orgs);
        return result;
    }
}
