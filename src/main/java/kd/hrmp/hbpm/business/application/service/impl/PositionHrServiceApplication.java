/*
 * Handles what happens around saving and changing position versions, and opens the position view
 * page. After a save, each saved version's sourcevid is used to reload the version it came from.
 * The before and after pairs then go to change-event handling and to the leader-flag sync, which
 * calls an external microservice. Platform sync first orders positions so that parents come before
 * children, then logs and syncs them in fixed-size chunks. Version changes go through the
 * history-model service, and system relations are then built from the returned versions.
 */
package kd.hrmp.hbpm.business.application.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.application.service.IPositionRelationServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.IChangeEventService;
import kd.hrmp.hbpm.business.domain.position.service.IPositionHisModelService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;

/**
 * 岗位主数据应用服务实现类
 */
public class PositionHrServiceApplication implements IPositionHrServiceApplication {

    private static final Log logger = LogFactory.getLog(PositionHrServiceApplication.class);

    /**
     * Both steps use the same before versions loaded through sourcevid. Change events are handled
     * before the charge-person sync, so a microservice failure there throws after the events have
     * already been processed.
     */
    @Override
    public void afterSavePosition(DynamicObject[] positions) {
        if (positions == null || positions.length == 0) {
            return;
        }
        List<Long> ids = Arrays.stream(positions).map(o -> o.getLong("sourcevid"))
                .collect(Collectors.toList());
        DynamicObject[] beforeVersions = PositionQueryRepository.getInstance()
                .queryPositionsById(ids);
        IChangeEventService.getInstance().handleChangeEvent(beforeVersions, positions);
        syncUpdateChargePerson(beforeVersions, positions);
    }

    /**
     * The system relations are built from the versions that batchChange returns, not from the
     * input. An empty or null input returns an empty array without calling either service.
     */
    @Override
    public DynamicObject[] changePosition(DynamicObject[] positions) {
        if (positions == null || positions.length == 0) {
            return new DynamicObject[0];
        }
        DynamicObject[] afterVersions = IPositionHisModelService.getInstance()
                .batchChange(positions);
        IPositionRelationServiceApplication.getInstance()
                .saveSysRelation(Arrays.asList(afterVersions));
        return afterVersions;
    }

    /**
     * 打开岗位界面
     *
     * @param view          view
     * @param positionId    positionId
     * @param queryDate     queryDate, 如果是查询当前版本，传null
     * @param customParams  扩展参数
     */
    @Override
    public void openPositionViewPage(IFormView view, long positionId, Date queryDate, Map<String, Object> customParams) {
        // Only id and bsed are loaded because bsed is the only field read below. A null result is
        // treated as a deleted position.
        DynamicObject position = PositionQueryRepository.getInstance().queryPositionVersionById(positionId, "id, bsed");
        if (position == null) {
            view.showErrorNotification(ResManager.loadKDString("数据已被删除，请刷新页面。",
                    "PositionHrServiceApplication_0", "hrmp-hbpm-business"));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hbpm_positionhr");
        showParameter.setPkId(positionId);
        // The order here sets the final historyDate. Custom params are copied first, and a
        // non-null queryDate then overwrites them. If customParams contained a historyDate key,
        // the value is replaced again by the current version's bsed. For example, a queryDate with
        // no such key keeps the queryDate, but any historyDate key ends with bsed even when a
        // queryDate was given.
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        if (queryDate != null) {
            showParameter.setCustomParam("historyDate", queryDate);
        }
        // 当前版本和历史版本，都取当前版本的生效日期作为查询日期
        if (customParams != null && customParams.containsKey("historyDate")) {
            showParameter.setCustomParam("historyDate", position.getDate("bsed"));
        }
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * Positions are sorted parent-first, then split into chunks of 500 when they must be requeried
     * and 5000 otherwise. For example, 1200 positions with a requery give chunks of 500, 500 and
     * 200. Each chunk is added to the wait-sync log and synced before the next chunk starts, so a
     * failure partway leaves the earlier chunks already synced.
     */
    @Override
    public void syncPlatFormPosition(DynamicObject[] positions, boolean isReQueryAllField) {
        if (positions == null || positions.length == 0) {
            return;
        }
        List<DynamicObject> positionList = sortFromHighToLow(positions);
        int size = isReQueryAllField ? 500 : 5000;
        List<List<DynamicObject>> positionListList = Lists.partition(positionList, size);
        for (List<DynamicObject> list : positionListList) {
            DynamicObject[] afterPositionDys;
            // 只同步部分业务字段的，不需要重新查询
            if (isReQueryAllField) {
                // The requery passes the chunk's boid values, and the full-field result replaces
                // the objects that were passed in.
                afterPositionDys = PositionQueryRepository.getInstance()
                        .queryPositionsById(list.stream().map(pos -> pos.getLong("boid"))
                                .collect(Collectors.toList()));
            } else {
                afterPositionDys = list.toArray(new DynamicObject[0]);
            }
            IBosPositionService.getInstance().addWaitSyncLogs(null, afterPositionDys);
            IBosPositionService.getInstance().commonSyncPositions();
        }
    }

    /**
     * Returns each distinct boid once, with every parent that is also in the input placed before
     * its children. For example, input [B, A] where A is B's parent gives [A, B]. If two inputs
     * share a boid, the map keeps the later object, so only that one appears in the result.
     */
    private List<DynamicObject> sortFromHighToLow(DynamicObject[] positions) {
        Map<Long, DynamicObject> posIdToDataMap = Maps.newHashMapWithExpectedSize(positions.length);
        Map<Long, Long> posIdToParentMap = Maps.newHashMapWithExpectedSize(positions.length);
        for (DynamicObject pos : positions) {
            posIdToParentMap.put(pos.getLong("boid"), pos.getLong("parent.id"));
            posIdToDataMap.put(pos.getLong("boid"), pos);
        }
        List<DynamicObject> sortDataList = Lists.newArrayListWithExpectedSize(positions.length);
        for (DynamicObject pos : positions) {
            long posId = pos.getLong("boid");
            addDataFromHighToLow(posId, posIdToParentMap, posIdToDataMap, sortDataList);
        }
        return sortDataList;
    }

    /**
     * Walks up the parent chain within the input set before adding the current position. A missing
     * or zero parent, or a parent outside the input, makes the position a root. The contains
     * checks keep an object from being added twice when several children share an ancestor.
     */
    private void addDataFromHighToLow(long posId, Map<Long, Long> posParentBoIdMap,
                                      Map<Long, DynamicObject> posIdToDataMap,
                                      List<DynamicObject> sortDataList) {
        DynamicObject data = posIdToDataMap.get(posId);
        Long parent = posParentBoIdMap.get(posId);
        if (parent == null || parent == 0) {
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
            return;
        }
        DynamicObject parentData = posIdToDataMap.get(parent);
        if (parentData == null) {
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
            return;
        }
        if (!sortDataList.contains(parentData)) {
            addDataFromHighToLow(parent, posParentBoIdMap, posIdToDataMap, sortDataList);
        }
        if (!sortDataList.contains(data)) {
            sortDataList.add(data);
        }
    }

    /**
     * The before map is keyed by boid, so duplicate boids among the before versions make toMap
     * throw. Only versions whose isleader flag actually changed are collected and sent in one
     * microservice call.
     */
    @Override
    public void syncUpdateChargePerson(DynamicObject[] positionBeforeVersion, DynamicObject[] positionAfterVersion) {
        Map<Long, Boolean> boToIsLeaderBeforeMap = Arrays.stream(positionBeforeVersion)
                .collect(Collectors.toMap(o -> o.getLong("boid"), o -> o.getBoolean("isleader")));
        List<Long> boIdList = Arrays.stream(positionAfterVersion)
                .map(o -> o.getLong("boid")).collect(Collectors.toList());
        Map<Long, Long> boToLatestHisIdMap = PositionQueryRepository.getInstance().getBoToLatestHisIdMap(boIdList);
        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(positionAfterVersion.length);

        for (DynamicObject afterVersion : positionAfterVersion) {
            String datastatus = afterVersion.getString("datastatus");
            // 历史数据不需要同步
            if (HRStringUtils.equals("0", datastatus)) {
                continue;
            }
            // 保存的数据必须为最新版本
            long id = afterVersion.getLong("id");
            long boid = afterVersion.getLong("boid");
            long effectVid = boToLatestHisIdMap.getOrDefault(boid, 0L);
            if (id != effectVid) {
                continue;
            }
            // 比较修改前后的数据，中心负责人的值是否改变
            boolean oldIsLeader = boToIsLeaderBeforeMap.getOrDefault(boid, Boolean.FALSE);
            boolean nowIsLeader = afterVersion.getBoolean("isleader");
            if (oldIsLeader == nowIsLeader) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(16);
            param.put("positionId", afterVersion.getLong("boid"));
            param.put("effdt", afterVersion.getDate("bsed"));
            param.put("isleader", afterVersion.getBoolean("isleader"));
            paramList.add(param);
        }
        // The log runs before the empty check, so an empty list is logged too.
        logger.info("invoke mservice setChargePersonByPosition and params is {}", paramList);
        if (paramList.size() == 0) {
            return;
        }
        // 人员的中心负责人需要同步修改
        try {
            HaosMServiceHelper.setChargePersonByPosition(paramList);
        } catch (Exception e) {
            logger.error("setChargePersonByPosition_error", e);
            String message = String.format(ResManager.loadKDString("当前功能出现微服务异常，请稍后再试；异常traceId：%1$s。",
                    "PositionHrServiceApplication_2", "hrmp-hbpm-business"), TraceIdUtil.getCurrentTraceIdString());
            throw new KDBizException(new ErrorCode("bos.error.sync.setChargePersonByPosition_error", message));
        }
    }
}
