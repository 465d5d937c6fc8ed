/*
 * Works out which HR organizations a user may access for an entity, and turns a list of
 * organization ids into a query filter for that entity's data. The getHRPermOrg overloads fill in
 * the current user, the "homs" app and a fixed permission id where they are not given. All of them
 * end in one call to PermissionServiceHelper.getAllPermOrgs with the fixed view type.
 * getBaseDataFilter chooses the field to filter on from the entity name, and it never returns
 * null.
 */
package kd.hrmp.hbpm.business.infrastructure.client.perm;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hrmp.hbpm.common.constants.PositionHisEnum;

public class PermHelper {


    private static final String HR_ORG_VIEW_TYPE = "21";
    /**
     * appId
     */
    private static final String HOMS_APP = "homs";
    private static final String HRAPP_ID = "47150e89000000ac";

    /**
     * Uses the user of the current request together with HOMS_APP and HRAPP_ID.
     */
    public static HasPermOrgResult getHRPermOrg(String entityNumber) {
        return getHRPermOrg(RequestContext.get().getCurrUserId(), HOMS_APP, entityNumber, HRAPP_ID);
    }
    public static HasPermOrgResult getHRPermOrg(String appId, String entityNumber) {
        return getHRPermOrg(RequestContext.get().getCurrUserId(), appId, entityNumber, HRAPP_ID);
    }


    /**
     * The final false argument is passed the same way on every path through this class.
     */
    public static HasPermOrgResult getHRPermOrg(long userId, String appId, String entityNumber, String permId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, HR_ORG_VIEW_TYPE, appId, entityNumber, permId, false);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIdList) {
        // An empty list gives "1 != 1", which matches no row, so a user with no organizations sees
        // no data.
        if(CollectionUtils.isEmpty(orgIdList)) {
            return new QFilter("1", "!=", 1);
        }
        QFilter qFilter;
        // Position entities filter on their own "org" field, and the main-org entity filters on
        // its "id", so neither goes through the base data service.
        if(PositionHisEnum.ORG.getEntityName().equals(entityName) || "hbpm_positionhr".equals(entityName)) {
            qFilter = new QFilter("org","in", orgIdList);
        } else if(PositionHisEnum.MAIN_ORG.getEntityName().equals(entityName)) {
            qFilter = new QFilter("id","in", orgIdList);
        } else if(orgIdList.size() == 1) {
            qFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgIdList.get(0));
        } else {
            qFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgIdList, true);
        }
        // When the service returns null, "1 = 1" is returned instead, which matches every row.
        if(qFilter == null) {
            return new QFilter("1", "=", 1);
        }
        return qFilter;
    }
}
