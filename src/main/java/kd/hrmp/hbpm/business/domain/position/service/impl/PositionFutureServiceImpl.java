/*
 * Keeps a change log of position versions. saveOrUpdatePostionLog writes one log per position
 * business object, with an entry that links the before and after versions. updatePositionLog later
 * restamps the logs whose entries point at given after-versions. Both methods go through the
 * PositionFutureLogRepository singleton, change the loaded logs in memory and persist them with a
 * single batch saveOrUpdate.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hrmp.hbpm.business.domain.position.service.IPositionFutureService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionFutureLogRepository;

/**
 * 岗位生效日志服务
 */
public class PositionFutureServiceImpl implements IPositionFutureService {

    @Override
    public void saveOrUpdatePostionLog(Map<Long, DynamicObject> beforeMap, List<DynamicObject> afterData) {
        PositionFutureLogRepository positionFutureLogRepository = PositionFutureLogRepository.getInstance();
        // Existing logs are looked up by these distinct after-version ids, so saving the same
        // versions again updates a log instead of adding one.
        List<Long> afterversionIds = afterData.stream().map(dy -> dy.getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] existLogs = positionFutureLogRepository.queryByAfterversion(afterversionIds);
        Map<Long, DynamicObject> logMap = new HashMap<>(existLogs.length);

        // 按岗位boid映射已存在的日志，已存在则更新
        for (DynamicObject existLog : existLogs) {
            DynamicObject entryDy = existLog.getDynamicObjectCollection("position_entryentity").get(0);
            // Each log is keyed by the business object of its first entry only, and if two logs
            // share a boid the later one in the array replaces the earlier.
            logMap.put(entryDy.getLong("p_bo.id"), existLog);
        }

        List<DynamicObject> logs = new ArrayList<>(afterData.size());
        Date current = new Date();
        for (DynamicObject afterDy : afterData) {
            long boid = afterDy.getLong("boid");
            String datastatus = afterDy.getString("datastatus");
            DynamicObject log;

            // Newly generated logs are never put into logMap, so two after rows with the same boid
            // and no stored log produce two separate logs.
            if (logMap.containsKey(boid)) {
                log = logMap.get(boid);
            } else {
                // 生成执行日志
                log = positionFutureLogRepository.generateEmptyDynamicObject();
                log.set("creator", RequestContext.get().getCurrUserId());
                log.set("createtime", current);
                log.set("changesource", "3");
                log.set("refbill", null);
                // Header status follows the after version: "0" for to-be-effective data and "1"
                // for any other value, a null status included.
                if (HisModelDataStatusEnum.TO_BE_EFFECT.getStatus().equals(datastatus)) {
                    log.set("datastatus", "0");
                } else {
                    log.set("datastatus", "1");
                }
                log.set("bsed", afterDy.getDate("bsed"));
            }

            DynamicObjectCollection positionColl = log.getDynamicObjectCollection("position_entryentity");
            DynamicObject posEntryDy = null;
            // 查找该岗位对应的分录，没有分录时新增一行
            if (positionColl.size() > 0) {
                for (DynamicObject entryDy : positionColl) {
                    if (entryDy.getLong("p_bo.id") == boid) {
                        posEntryDy = entryDy;
                    }
                }
            } else {
                posEntryDy = positionColl.addNew();
            }

            // Only reachable for a reused log that has no row for this boid; that after row is
            // then neither written nor added to the batch.
            if (posEntryDy == null) {
                continue;
            }

            // If beforeMap has no entry for the boid, the before version is set to null.
            posEntryDy.set("p_entrybeforeversion", beforeMap.get(boid));
            posEntryDy.set("p_entryafterversion", afterDy);
            posEntryDy.set("p_bo", boid);
            posEntryDy.set("p_changescene", afterDy.getDynamicObject("changescene"));
            posEntryDy.set("p_changereason", afterDy.getDynamicObject("changedesc"));
            posEntryDy.set("p_bsed", afterDy.getDate("bsed"));
            // 待生效
            if (HisModelDataStatusEnum.TO_BE_EFFECT.getStatus().equals(datastatus)) {
                posEntryDy.set("p_entrydatastatus", "0");
                // p_isfuture is set only when the log is new, so an updated log keeps the flag it
                // was first saved with even if its status has changed since.
                if (!logMap.containsKey(boid)) {
                    posEntryDy.set("p_isfuture", "1");
                }
            } else {
                posEntryDy.set("p_entrydatastatus", "1");
                if (!logMap.containsKey(boid)) {
                    posEntryDy.set("p_isfuture", "0");
                }
            }

            logs.add(log);
        }

        positionFutureLogRepository.saveOrUpdate(logs.toArray(new DynamicObject[0]));
    }

    /**
     * Loads every log with an entry whose after version is one of the given ids. It sets the
     * header to "4" and every entry in that log to "3", including entries for other positions,
     * then saves all of them in one batch.
     */
    @Override
    public void updatePositionLog(DynamicObject[] afterversions) {
        // 生效岗位id集合
        Set<Long> positionIds = Arrays.stream(afterversions).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] logs = PositionFutureLogRepository.getInstance().queryByEntryafterversion(positionIds);
        for (DynamicObject log : logs) {
            // 更新日志及其分录的数据状态
            log.set("datastatus", "4");
            DynamicObjectCollection logEntryCol = log.getDynamicObjectCollection("position_entryentity");
            logEntryCol.forEach(logEntryDy -> logEntryDy.set("p_entrydatastatus", "3"));
        }

        PositionFutureLogRepository.getInstance().saveOrUpdate(logs);
    }

}
