/*
 * Reacts to an administrative organization change event in two ways: it moves positions to the
 * business unit of their organization, and it disables the positions of disabled organizations
 * when that unit's parameter allows it. handleEvent parses the event rows and loads the before,
 * after and business-object records of every organization in one query. It keeps only rows whose
 * after version is the organization's current one and sorts their boids into a BU-change list and
 * a disable list. Both position updates then run inside one required transaction. Change messages
 * and position sync are sent only after that transaction completes without an exception.
 */
package kd.hrmp.hbpm.business.consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.application.service.IStandardPositionHrServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.IChangeMsgService;
import kd.hrmp.hbpm.business.domain.position.service.IPositionHisModelService;
import kd.hrmp.hbpm.business.domain.position.service.impl.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionChangeEventQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.StandardPositionRepository;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

/**
 * @description 监听行政组织变动事件，联动变更岗位归属
 */
public class AdminOrgEventConsumer implements IEventServicePlugin {
    private static final Log LOG = LogFactory.getLog(AdminOrgEventConsumer.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The source is a JSON array whose first element carries the change rows under data, and
        // each row gives beforeversion, afterversion and boid ids.
        String data = evt.getSource();
        LOG.info("AdminOrgEventConsumer_start {}", data);
        JSONArray eventDataArray = (JSONArray) JSONObject.parse(data);
        Map<String, Object> map = (Map<String, Object>) eventDataArray.get(0);
        // When the first element or its data list is absent or empty, the handler returns null
        // without touching any data.
        if(map == null){
            LOG.info("AdminOrgEventConsumer_map is empty");
            return null;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) map.get("data");
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.info("AdminOrgEventConsumer_data is empty");
            return null;
        }

        // vids gathers all three ids of every row so that a single load fetches the before, after
        // and business-object records together; a missing key becomes 0.
        List<Long> vids = new ArrayList<>(dataList.size());
        List<Long> afterVersionIds = new ArrayList<>(dataList.size());
        for(Map<String, Object> adminChangeData : dataList){
            vids.add(Long.parseLong(adminChangeData.getOrDefault("beforeversion", 0L).toString()));
            vids.add(Long.parseLong(adminChangeData.getOrDefault("afterversion", 0L).toString()));
            vids.add(Long.parseLong(adminChangeData.getOrDefault("boid", 0L).toString()));
            afterVersionIds.add(Long.parseLong(adminChangeData.getOrDefault("afterversion", 0L).toString()));
        }
        // Change entries keyed by after version supply the operator of each change. When several
        // entries share an after version, the first one read wins because the merge function keeps
        // v1.
        HRBaseServiceHelper orgChgEntryHelper = new HRBaseServiceHelper("homs_orgchgentry");
        QFilter afterChgOrgFilter = new QFilter("afterchgorg", "in", afterVersionIds);
        DynamicObject[] orgChgEntryDys = orgChgEntryHelper.query("afterchgorg,operator,chgeffecttime,operationtime", new QFilter[]{afterChgOrgFilter});
        Map<Long, Long> afterVidToOperatorMap = Arrays.stream(orgChgEntryDys).collect(Collectors.toMap(dy -> dy.getLong("afterchgorg"), dy -> dy.getLong("operator.id"),
                (v1, v2) -> v1));
        //记录boid和operator的映射
        Map<Long, Long> boidToOperatorMap = new HashMap<>(16);

        // The bo record's sourcevid points to the organization's current version, and its enable
        // and org fields are read later as the organization's present state.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] adminorgs = helper.load("org,enable,id,boid,sourcevid, bsed", new QFilter[]{new QFilter("id", "in", vids)});
        Map<Long, DynamicObject> adminIdToDyn = new HashMap<>();
        //记录新版本的boid和bsed的映射
        Map<Long, Date> boidToAfterBsedMap = new HashMap<>();
        Arrays.stream(adminorgs).forEach(dyn -> {
            long id = dyn.getLong("id");
            adminIdToDyn.put(id, dyn);
            // For after versions only, the organization boid is mapped to that version's bsed,
            // later used as the disable date. It is also mapped to the operator found above, which
            // is null when no change entry matched.
            if(afterVersionIds.contains(id)){
                boidToAfterBsedMap.put(dyn.getLong("boid"), dyn.getDate("bsed"));
                boidToOperatorMap.put(dyn.getLong("boid"), afterVidToOperatorMap.get(id));
            }
        });

        //批量获取各个行政组织业务单元对应的停用岗位参数
        List<Long> orgList = Arrays.stream(adminorgs).map(dyn -> dyn.getLong("org.id")).collect(Collectors.toList());
        // One batch lookup fetches the disable-position parameter for the BU of every loaded
        // organization; a BU missing from the result counts as false.
        Map<Long, Boolean> buToAdminOrgDisablePosMap = SystemParamHelper.getBatchOrgDisablePosParameter(orgList);

        List<Long> toDisablePosOfAdminorgId = new ArrayList<>(dataList.size());
        List<Long> toChangeBuPosOfAdminorgId = new ArrayList<>(dataList.size());
        for(Map<String, Object> adminChangeData : dataList){
            long beforeVid = Long.parseLong(adminChangeData.getOrDefault("beforeversion", 0L).toString());
            long afterVid = Long.parseLong(adminChangeData.getOrDefault("afterversion", 0L).toString());
            long boId = Long.parseLong(adminChangeData.getOrDefault("boid", 0L).toString());
            DynamicObject beforeVersion = adminIdToDyn.get(beforeVid);
            DynamicObject afterVersion = adminIdToDyn.get(afterVid);
            DynamicObject bo = adminIdToDyn.get(boId);
            // A row is skipped unless all three of its records were loaded, so nothing below needs
            // null checks.
            if(beforeVersion == null || afterVersion == null || bo == null){
                continue;
            }
            long newestVid = bo.getLong("sourcevid");
            //只处理最新版本的事件
            if(afterVid != newestVid){
                continue;
            }
            //处理组织变更
            toChangeBuPosOfAdminorgId.add(boId);
            //处理组织停用
            String afterEnable = bo.getString("enable");
            // Every current row joins the BU-change list whether or not its BU actually changed,
            // because changePositionBu does that filtering. A row joins the disable list only when
            // the bo's enable is "0" and its BU parameter is true.
            long afterBuId = bo.getLong("org.id");
            if(HRStringUtils.equals("0", afterEnable)){
               boolean isDisablePos = buToAdminOrgDisablePosMap.getOrDefault(afterBuId, false);
               if(isDisablePos){
                   toDisablePosOfAdminorgId.add(boId);
               }
            }
        }
        LOG.info("AdminOrgEventConsumer_handleposition_start");
        // Created before the transaction but used only after it.
        IChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        IBosPositionService bosPositionService = IBosPositionService.getInstance();
        // changePositionBu runs first, then disablePosition queries the positions itself; both run
        // inside the same transaction.
        try(TXHandle txHandle = TX.required()){
            try {
                //处理组织变更变更岗位归属组织
                changePositionBu(toChangeBuPosOfAdminorgId, adminIdToDyn);
                //处理停用组织,停用岗位
                disablePosition(toDisablePosOfAdminorgId, boidToAfterBsedMap, boidToOperatorMap);
            }catch (Exception e){
                LOG.info("AdminOrgEventConsumer_handleposition_error");
                // On any failure the transaction is marked for rollback,
                // IBosPositionService.clear() is called and a KDException carrying the message is
                // thrown, so the message and sync steps below are skipped.
                txHandle.markRollback();
                bosPositionService.clear();
                LOG.info(e.getMessage());
                throw new KDException(new ErrorCode("hbpm.position.change.error", e.getMessage()), new Object[0]);
            }
        }
        // Reached only when both updates finished without an exception.
        changeMsgServiceImpl.sendMsg();
        changeMsgServiceImpl.sendStdPosMsg();
        IBosPositionService.getInstance().commonSyncPositions();
        LOG.info("AdminOrgEventConsumer_handleposition_end");
        return null;
    }

    /**
     * 变更岗位归属
     * @param adminorgIdList 行政组织id列表
     * @param adminIdToDyn 新版本的行政组织数据映射
     */
    private void changePositionBu(List<Long> adminorgIdList, Map<Long, DynamicObject> adminIdToDyn){
        if(CollectionUtils.isEmpty(adminorgIdList)){
            return;
        }
        // Loads the position business objects of the given organization boids; an empty input or
        // an empty result returns with nothing changed.
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionBoOfAdminorg(adminorgIdList);
        if(positions.length == 0){
            return;
        }
        Map<Long, Long> boToBeforeIdMap = new HashMap<>();
        List<DynamicObject> stdPositionToUpdateList = new ArrayList<>();
        List<DynamicObject> stdPositionToChangeVersionList = new ArrayList<>();
        List<DynamicObject> positionToChangeList = new ArrayList<>();
        //筛选出来需要变更归属BU的岗位数据
        for(DynamicObject position : positions){
            // The position's adminorg id is looked up among the bo records, which were loaded by
            // boid, so the comparison is against the organization's current BU. Positions already
            // in that BU are left untouched.
            DynamicObject adminOrgDyn = adminIdToDyn.get(position.getLong("adminorg.id"));
            long adminOrgBuId = adminOrgDyn.getLong("org.id");
            long positionBuId = position.getLong("org.id");
            if(adminOrgBuId != positionBuId){
                position.set("org_id", adminOrgBuId);
                position.set("org", adminOrgDyn.getDynamicObject("org"));
                //将上一状态id记录
                boToBeforeIdMap.put(position.getLong("boid"), position.getLong("sourcevid"));
                String enable = position.getString("enable");
                //状态为10的标准岗位不做版本变更
                if(position.getBoolean("isstandardpos")){
                    if(HRStringUtils.equals(enable, "10")){
                        stdPositionToUpdateList.add(position);
                    }else {
                        position.set("iscurrentversion", false);
                        stdPositionToChangeVersionList.add(position);
                    }
                }else {
                    position.set("iscurrentversion", false);
                    positionToChangeList.add(position);
                }
            }
        }
        //标准岗位变更版本
        if(stdPositionToChangeVersionList.size() > 0 ){
            // batchChange produces the new versions. Each gets its prior version id from
            // boToBeforeIdMap, or 0 if its boid is absent, before the standard-position save hook
            // runs.
            DynamicObject[] afterStdPositionVersions = IPositionHisModelService.getInstance().batchChange(stdPositionToChangeVersionList.toArray(new DynamicObject[0]));
            for(DynamicObject afterVersion : afterStdPositionVersions){
                afterVersion.set("sourcevid", boToBeforeIdMap.getOrDefault(afterVersion.getLong("boid"), 0L));
            }
            IStandardPositionHrServiceApplication.getInstance().afterSaveStandarPosition(afterStdPositionVersions);
        }
        //非标准岗位需要版本变更
        if(positionToChangeList.size() > 0){
            DynamicObject[] afterPositionVersions = IPositionHisModelService.getInstance().batchChange(positionToChangeList.toArray(new DynamicObject[0]));
            PositionChangeEventQueryRepository instance = PositionChangeEventQueryRepository.getInstance();
            // 设置事件数据
            DynamicObject changeType = instance.queryChangeType(1020L);
            DynamicObject changeOperationDy = instance.queryChangeOperation(1020L);
            DynamicObject changeSceneDy = instance.queryChangeScene(1020L);

            for(DynamicObject afterVersion : afterPositionVersions){
                afterVersion.set("sourcevid", boToBeforeIdMap.getOrDefault(afterVersion.getLong("boid"), 0L));
                afterVersion.set("changetype", changeType);
                afterVersion.set("changeoperate", changeOperationDy);
                afterVersion.set("changescene", changeSceneDy);
            }
            IPositionHrServiceApplication.getInstance().afterSavePosition(afterPositionVersions);
        }
        //不变更版本的标准岗位直接保存
        if(stdPositionToUpdateList.size() > 0){
            // These standard positions keep their version and are saved with only the organization
            // changed.
            StandardPositionRepository.getInstance().save(stdPositionToUpdateList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 停用组织下的岗位
     * @param adminorgIdList 行政组织id
     * @param boidToAfterBsedMap 变动后版本行政组织boid与生效日期的映射
     * @param boidToOperatorMap 行政组织boid和操作人的映射
     */
    private void disablePosition(List<Long> adminorgIdList, Map<Long, Date> boidToAfterBsedMap,
                                 Map<Long, Long> boidToOperatorMap){
        if(CollectionUtils.isEmpty(adminorgIdList)){
            return;
        }
        // Positions are queried again for the disable list, independently of changePositionBu.
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionBoOfAdminorg(adminorgIdList);
        if(positions.length == 0){
            return;
        }
        // Today's date with the time cut off, used when the organization's disable date falls
        // before the position's own start.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        List<DynamicObject> toDisablePositionList = new ArrayList<>();
        Map<Long, Long> boToBeforeIdMap = new HashMap<>();
        for(DynamicObject position : positions){
            String enable = position.getString("enable");
            // Standard positions are never disabled here. Only non-standard positions with enable
            // "1" are switched to "0" and flagged non-current.
            if(position.getBoolean("isstandardpos")){
                continue;
            }
            //只停用已启用的岗位
            if(!HRStringUtils.equals(enable, "1")){
                continue;
            }
            position.set("enable", "0");
            position.set("iscurrentversion", false);
            // The date is the after-version bsed recorded for the boid of the position's
            // organization.
            Date date = boidToAfterBsedMap.get(position.getLong("adminorg.boid"));
            Date positionBsed = position.getDate("bsed");
            //如果岗位生效时间大于组织停用时间，那岗位生效时间用当天
            if(HRDateTimeUtils.dayBefore(date,
                    positionBsed)){
                // Example: an organization disabled on day 10 with a position effective from day
                // 15 gives today; a position effective from day 5 gives day 10.
                position.set("bsed", today);
            }else {
                position.set("bsed", date);
            }
            toDisablePositionList.add(position);
            boToBeforeIdMap.put(position.getLong("boid"), position.getLong("sourcevid"));
        }
        if(toDisablePositionList.isEmpty()){
            return;
        }
        // batchChange creates the disabled versions. Each gets its prior version id, change type
        // and scene 1040 with operation 1030, and the organization's operator as modifier, which
        // is null when none was found.
        DynamicObject[] afterVersions = IPositionHisModelService.getInstance().batchChange(toDisablePositionList.toArray(new DynamicObject[0]));
        PositionChangeEventQueryRepository instance = PositionChangeEventQueryRepository.getInstance();
        // 设置事件数据
        DynamicObject changeType = instance.queryChangeType(1040L);
        DynamicObject changeOperationDy = instance.queryChangeOperation(1030L);
        DynamicObject changeSceneDy = instance.queryChangeScene(1040L);

        for(DynamicObject afterVersion : afterVersions){
            afterVersion.set("sourcevid", boToBeforeIdMap.getOrDefault(afterVersion.getLong("boid"), 0L));
            afterVersion.set("changetype", changeType);
            afterVersion.set("changeoperate", changeOperationDy);
            afterVersion.set("changescene", changeSceneDy);
            Long operatorId = boidToOperatorMap.get(afterVersion.getLong("adminorg.boid"));
            afterVersion.set("modifier.id", operatorId);
        }
        IPositionHrServiceApplication.getInstance().afterSavePosition(afterVersions);

    }




}
