/*
 * Records a revise log for a position change, only for change scene 1080 with a non-null after
 * version. The header copies the ids, reason, description, org, operator and time from the change
 * detail. The after and before versions are compared while skipping identity, version, status and
 * audit properties. Each differing property becomes one entry row holding its key and its before
 * and after values. The log is saved and returned only when at least one row exists; otherwise
 * null is returned and nothing is written.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailEntity;
import kd.hrmp.hbpm.business.domain.position.service.IReviseLogService;
import kd.hrmp.hbpm.business.utils.DynamicConvertUtils;

public class ReviseLogServiceImpl implements IReviseLogService {

    private MainEntityType dataEntityReviseLog = MetadataServiceHelper.getDataEntityType("hbpm_reviselog");

    /**
     * Keys excluded from the comparison, so changes to version dates, status or audit fields never
     * produce revise rows.
     */
    private List<String> EXCLUDEPROPS = Arrays.asList("id", "multilanguagetext", "createtime",
            "modifytime", "masterid", "bred", "bsed", "bsled", "firstbsed", "hisversion", "sourcevid",
            "person", "initdatasource", "iscurrentversion", "changebsed", "bred", "brled", "brfd",
            "ismodify", "changetype", "changedescription", "changeoperate", "changescene", "changedesc",
            "disabler", "disabledate", "datastatus", "enabler", "enabledate","modifier","creator");

    @Override
    public DynamicObject saveReviseLog(ChangeDetailEntity changeDetail) {
        // 仅场景1080记录修订记录表
        if(changeDetail.getChangeSceneId().longValue() != 1080L){
            return null;
        }
        if(changeDetail.getAfter() == null) {
            return null;
        }
        DynamicObject reviseLogDyn = new DynamicObject(dataEntityReviseLog);
        // Binds the log to the position's business object id, taken from the after version.
        reviseLogDyn.set("positionbo", changeDetail.getAfter().getLong("boid"));
        // 变动类型 异动类型
        reviseLogDyn.set("changetype", changeDetail.getChangeTypeId());
        // 变动场景 异动场景
        reviseLogDyn.set("changescene", changeDetail.getChangeSceneId());
        // 异动操作  异动操作
        reviseLogDyn.set("changeoperate", changeDetail.getChangeOperateId());
        reviseLogDyn.set("revisereason", changeDetail.getChangeReasonId());
        reviseLogDyn.set("reviseexplain", changeDetail.getChangedescription());
        reviseLogDyn.set("org", changeDetail.getAfter().getLong("org.id"));
        reviseLogDyn.set("createtime", changeDetail.getOperateTime());
        reviseLogDyn.set("creator", changeDetail.getModifier());
        reviseLogDyn.set("modifytime", changeDetail.getOperateTime());
        reviseLogDyn.set("modifier", changeDetail.getModifier());

        DynamicObjectCollection entryentity = reviseLogDyn.getDynamicObjectCollection("entryentity");
        DynamicObject afterData = changeDetail.getAfter();
        DynamicObject beforeData = changeDetail.getBefore();
        DynamicConvertUtils dynamicCompareUtils = new DynamicConvertUtils(EXCLUDEPROPS);
        // The after version is passed first and the before version second to
        // compareAndGetAllDiffCol.
        List<DynamicConvertUtils.CompareResult> compareResults = dynamicCompareUtils.compareAndGetAllDiffCol(afterData, beforeData);
        if (compareResults != null && compareResults.size() > 0) {
            for (DynamicConvertUtils.CompareResult compareResult : compareResults) {
                if (compareResult.isSame()){
                    continue;
                }
                DynamicObject reviseLogDetail = new DynamicObject(entryentity.getDynamicObjectType());
                reviseLogDetail.set("revisefieldname", compareResult.getPropKey());
                // Both entry fields are stored as long, so each compared value string must parse
                // as a long.
                reviseLogDetail.set("revisebefore", Long.parseLong(compareResult.getBeforeValue()));
                reviseLogDetail.set("reviseafter", Long.parseLong(compareResult.getAfterValue()));
                entryentity.add(reviseLogDetail);
            }
        }
        // A change with no differing non-excluded property produces no saved log and returns null.
        if(CollectionUtils.isEmpty(entryentity)) {
            return null;
        }
        SaveServiceHelper.save(new DynamicObject[]{reviseLogDyn});
        return reviseLogDyn;
    }
}
