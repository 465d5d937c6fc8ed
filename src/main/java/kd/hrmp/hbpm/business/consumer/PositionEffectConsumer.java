/*
 * Mirrors position change events onto platform positions. For each row whose after version is the
 * position's current one, the row's change scene is looked up, and that scene's change type
 * decides whether the boid is added or updated, enabled, or disabled. The three lists are then
 * passed to IBosPositionService in that order. Any exception is logged instead of thrown, so the
 * handler always returns null.
 */
package kd.hrmp.hbpm.business.consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionChangeEventQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;

/**
 * @description 岗位变动消费者，监听变更事件，同步岗位至BOS岗位
 */
public class PositionEffectConsumer implements IEventServicePlugin {

    private static final Log LOG = LogFactory.getLog(PositionEffectConsumer.class);

    @Override
    public Object handleEvent(KDBizEvent event) {
        // The whole handler sits in one try block, so a bad payload or a failing service call is
        // logged and the event still returns null.
        try {
            String data = event.getSource();
            LOG.info("PositionEffectConsumer_start {}", data);
            JSONArray eventDataArray = (JSONArray) JSONObject.parse(data);
            Map<String, Object> map = (Map<String, Object>) eventDataArray.get(0);
            if (map == null) {
                LOG.info("PositionEffectConsumer_map is empty");
                return null;
            }
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) map.get("data");
            if (CollectionUtils.isEmpty(dataList)) {
                LOG.info("PositionEffectConsumer_data is empty");
                return null;
            }
            // Position records are loaded by boid and keyed by id, and all change scenes are
            // loaded once into a map keyed by id.
            List<Long> boIdList = dataList.stream().map(m -> Long.parseLong(m.getOrDefault("boid", 0L).toString()))
                    .collect(Collectors.toList());
            DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(boIdList);
            Map<Long, DynamicObject> boToDyn = Arrays.stream(positions).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
            DynamicObject[] changeScenes = PositionChangeEventQueryRepository.getInstance().queryAllChangeScene();
            Map<Long, DynamicObject> changeSceneMap = Arrays.stream(changeScenes).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));

            List<Long> addOrUpdateList = new ArrayList<>();
            List<Long> enableList = new ArrayList<>();
            List<Long> disableList = new ArrayList<>();
            for (Map<String, Object> positionChangeData : dataList) {
                long afterVersionId = Long.parseLong(positionChangeData.getOrDefault("afterversion", 0L).toString());
                long boId = Long.parseLong(positionChangeData.getOrDefault("boid", 0L).toString());
                DynamicObject bo = boToDyn.get(boId);
                //岗位不存在或非最新数据跳过
                if (bo == null || bo.getLong("sourcevid") != afterVersionId) {
                    continue;
                }
                long changeSceneId = Long.parseLong(positionChangeData.getOrDefault("changescene", 0L).toString());
                DynamicObject changeSceneDy = changeSceneMap.get(changeSceneId);
                // A scene id that is not among the loaded scenes skips the row.
                if (changeSceneDy == null) {
                    continue;
                }
                //按变动类型分类
                long changeTypeId = changeSceneDy.getLong("changetype.id");
                // Types 1010, 1020 and 1060 go to add-or-update, 1070 to enable and 1040 to
                // disable; any other type is ignored.
                if (changeTypeId == 1010L || changeTypeId == 1020L
                        || changeTypeId == 1060L) {
                    addOrUpdateList.add(boId);
                } else if (changeTypeId == 1070L) {
                    enableList.add(boId);
                } else if (changeTypeId == 1040L) {
                    disableList.add(boId);
                }
            }
            //已在新增或更新中处理的岗位，不再重复启用或停用
            enableList.removeIf(addOrUpdateList::contains);
            disableList.removeIf(addOrUpdateList::contains);
            // Add-or-update runs before enable, and enable runs before disable.
            syncAddOrUpdate(addOrUpdateList);
            syncEnable(enableList);
            syncDisable(disableList);
        } catch (Exception e) {
            LOG.error("PositionEffectConsumer_error", e);
        }

        return null;
    }

    /**
     * 同步新增或更新岗位
     *
     * @param addOrUpdateList 需要新增或更新的岗位boid列表
     */
    public void syncAddOrUpdate(List<Long> addOrUpdateList) {
        // Skips the service call when the list is null or empty, as do the two methods below.
        if (!CollectionUtils.isEmpty(addOrUpdateList)) {
            IBosPositionService.getInstance().addOrUpdatePositions(addOrUpdateList);
        }

    }

    /**
     * 同步变更岗位为启用状态
     *
     * @param enableList 需要变更为启用的岗位boid列表
     */
    public void syncEnable(List<Long> enableList) {
        // The boids passed here never overlap the add-or-update list, because handleEvent removes
        // those first.
        if (!CollectionUtils.isEmpty(enableList)) {
            IBosPositionService.getInstance().enablePositions(enableList);
        }

    }

    /**
     * 同步变更岗位为停用状态
     *
     * @param disableList 需要变更为停用的岗位boid列表
     */
    public void syncDisable(List<Long> disableList) {
        // Like enable, this list has already had the add-or-update boids removed.
        if (!CollectionUtils.isEmpty(disableList)) {
            IBosPositionService.getInstance().disablePositions(disableList);
        }

    }


}
