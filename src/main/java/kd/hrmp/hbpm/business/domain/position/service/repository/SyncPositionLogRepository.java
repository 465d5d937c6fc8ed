/*
 * Maintains the position synchronization log in hbpm_syncpositionlog; the class extends
 * HRBaseServiceHelper, so the repository is itself the data access helper. Both public methods go
 * through queryNotSyncSuccessLogs, which selects the logs of the given positions and service name
 * whose status is wait, syncing, failed or parent-wait. Logs already synced successfully are never
 * read or changed. discardByPositionIds marks the matching logs as discarded and writes them back.
 * queryLatestNotSyncSuccessLog returns the newest matching log for each position.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

/**
 * <p>
 * 岗位同步日志仓库
 */
public class SyncPositionLogRepository extends HRBaseServiceHelper {

    /**
     * Shared instance bound to hbpm_syncpositionlog. The methods query and update through it
     * rather than through this, so they always act on that entity.
     */
    private static final SyncPositionLogRepository REPOSITORY = new SyncPositionLogRepository("hbpm_syncpositionlog");

    public SyncPositionLogRepository(String entityName) {
        super(entityName);
    }

    public static SyncPositionLogRepository getRepository() {
        return REPOSITORY;
    }

    /**
     * 废弃指定岗位的指定同步日志, 已同步成功日志不废弃
     * @param positionIds   岗位id列表
     * @param serviceName   同步接口名称
     */
    public void discardByPositionIds(List<Long> positionIds, String serviceName) {
        // Selects only syncstatus, since that is the only field changed before the update.
        DynamicObject[] logs = queryNotSyncSuccessLogs(positionIds, serviceName, "syncstatus", null);
        if (logs.length == 0) {
            return;
        }
        Arrays.stream(logs).forEach(log -> {
            log.set("syncstatus", SyncStatusEnum.DISCARD.getCode());
        });
        // A single update writes all the changed logs. When nothing matches, the method has
        // already returned, so no update runs.
        REPOSITORY.update(logs);
    }

    /**
     * 查询日志, 只返回最后一条
     * @param positionIds   岗位id列表
     * @param serviceName   同步接口名称
     * @return  岗位id - 日志实体
     */
    public Map<Long, DynamicObject> queryLatestNotSyncSuccessLog(List<Long> positionIds, String serviceName) {
        DynamicObject[] logs = queryNotSyncSuccessLogs(positionIds, serviceName,
                String.join(",",
                        "position",
                        "syncstatus",
                        "errormsg",
                        "synctime",
                        "servicename",
                        "positionvid",
                        "retrycount"), "createtime desc");
        if (logs.length == 0) {
            return Collections.emptyMap();
        }
        // Logs are sorted by createtime descending and the merge keeps the first value, so each
        // position maps to its newest log. Logs created at 10:00 and 09:00 for position 7 give 7
        // -> the 10:00 log.
        return Arrays.stream(logs).collect(Collectors.toMap(log -> log.getLong("position.id"), log -> log, (v1, v2) -> v1));
    }

    private DynamicObject[] queryNotSyncSuccessLogs(List<Long> positionIds,
                                                    String serviceName,
                                                    String selectProperties,
                                                    String orderBy) {
        // A null or empty id list returns an empty array without a query, and both callers then do
        // nothing.
        if (CollectionUtils.isEmpty(positionIds)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("position", "in", positionIds);
        filter.and(new QFilter("servicename", "=", serviceName));
        filter.and(new QFilter("syncstatus", "in",
                Lists.newArrayList(
                        SyncStatusEnum.WAIT_SYNC.getCode(),
                        SyncStatusEnum.SYNCING.getCode(),
                        SyncStatusEnum.SYNC_FAILED.getCode(),
                        SyncStatusEnum.PARENT_WAIT_SYNC.getCode())));
        // orderBy may be null, as it is from discardByPositionIds, where order does not matter.
        return REPOSITORY.query(selectProperties, filter.toArray(), orderBy);
    }
}
