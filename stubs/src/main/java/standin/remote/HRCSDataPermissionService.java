// Part of the host stand-in: replaces the hrcs app's data-rule service. The rule for a basedata
// property limits its choices to the admin orgs the hrcs_dataperm grants allow (no rule: null,
// when they allow all).
package standin.remote;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public final class HRCSDataPermissionService {
    private HRCSDataPermissionService() {
    }

    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entityNumber, String propFullKey,
                                               String permItemId, Object unused) {
        AuthorizedOrgResult granted = HRCSBizDataPermissionService.getAuthorizedAdminOrgSet(userId, appId, entityNumber,
                permItemId, propFullKey);
        return granted.isHasAllOrgPerm() ? null : new QFilter("id", "in", granted.getHasPermOrgs());
    }
}
