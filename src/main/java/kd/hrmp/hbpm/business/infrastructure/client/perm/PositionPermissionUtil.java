/*
 * Gets a user's data permissions for positions, either from named "hrcs" services called through
 * HRMServiceHelper or from PermissionServiceHelper.getAllPermOrgs. The short overloads default to
 * the hbpm_positionhr entity, the "adminorg" property and fixed app and permission ids. The remote
 * results come back as Object and are cast to the expected type.
 */
package kd.hrmp.hbpm.business.infrastructure.client.perm;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 岗位权限工具类
 */
public class PositionPermissionUtil {

    private static final String ADMIN_ORG_VIEW_TYPE = "21";

    /**
     * appId
     */
    private static final String APPID = "homs";
    private static final String ENTITY_NAME = "hbpm_positionhr";
    private static final String PROP_KEY = "adminorg";
    private static final String BIZ_APPID = "217WYC/L9U7E";
    private static final String HRAPP_ID = "47150e89000000ac";

    /**
     * 获取用户有权限的管理组织
     */
    public static AuthorizedOrgResult getHasPermAdminOrg(long userId, String appId) {
        // The service and method are looked up by name, and the arguments are matched by position,
        // so their order must stay as shown. A result of any other type would fail the cast with a
        // ClassCastException.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                new Object[]{userId, appId, ENTITY_NAME, HRAPP_ID, PROP_KEY});
    }

    /**
     * 获取基础资料过滤条件
     */
    public static QFilter getDataRuleForBdProp(long userId) {
        // This default uses BIZ_APPID, while getPosHasPermOrg below uses APPID ("homs").
        return getDataRuleForBdProp(userId, BIZ_APPID, ENTITY_NAME, PROP_KEY);
    }

    /**
     * 获取基础资料过滤条件
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propFullKey) {
        // The trailing null is passed to the remote method as is.
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRuleForBdProp",
                new Object[]{userId, appId, entityNumber, propFullKey, HRAPP_ID, null});
    }

    /**
     * 获取当前用户有权限的管理组织
     */
    public static HasPermOrgResult getPosHasPermOrg() {
        // Fills in the current request user, APPID, ENTITY_NAME and HRAPP_ID, then delegates with
        // ADMIN_ORG_VIEW_TYPE.
        return getPosHasPermOrg(RequestContext.get().getCurrUserId(), APPID, ENTITY_NAME, HRAPP_ID);
    }

    /**
     * 获取用户有权限的管理组织
     */
    public static HasPermOrgResult getPosHasPermOrg(long userId, String appId, String entityNumber, String permId){
        return getHasPermAdminOrg(userId, ADMIN_ORG_VIEW_TYPE, appId, entityNumber, permId);
    }

    /**
     * The view type is a parameter here, so callers can ask for views other than
     * ADMIN_ORG_VIEW_TYPE.
     */
    public static HasPermOrgResult getHasPermAdminOrg(long userId, String viewType, String appId, String entityNumber, String permId){
        return PermissionServiceHelper.getAllPermOrgs(userId, viewType, appId, entityNumber, permId, false);
    }
}
