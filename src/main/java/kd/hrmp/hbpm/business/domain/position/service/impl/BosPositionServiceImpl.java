/*
 * Keeps HR position records in step with platform positions through a log table and a per-thread
 * hand-off. When positions change, addWaitSyncLogs compares each effective version with its
 * platform counterpart and groups the ids that differ by sync service name (addOrUpdatePosition,
 * enablePosition, disablePosition). It replaces earlier unfinished logs for those ids with fresh
 * waiting logs and keeps the grouping in a thread-local. commonSyncPositions later reads that
 * grouping on the same thread and sends each group to its push method; every push goes through
 * syncBosPosition, which rechecks the need, calls the platform in a new transaction and writes the
 * outcome onto the logs. All entry points stop early when the isPositionSyncPlatform parameter is
 * missing or "0", and bosPositionValidate separately checks position numbers against platform
 * positions.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.Position;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.SyncPositionLogRepository;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

public class BosPositionServiceImpl implements IBosPositionService {
    /**
     * Holds the service-name-to-ids map from the last addWaitSyncLogs on this thread until
     * commonSyncPositions consumes it or clear drops it. The field is static, so all instances
     * share it; a second addWaitSyncLogs on the same thread before consumption replaces the first
     * map.
     */
    private static ThreadLocal<Map<String, List<Long>>> syncThreadLocal = new ThreadLocal<>();

    private static final Log LOGGER = LogFactory.getLog(BosPositionServiceImpl.class);

    /**
     * 更新岗位时，将岗位同步日志写入同步表中
     *
     * @param beforePositionDys 之前的岗位
     * @param afterPositionDys  更新后的岗位
     * @return 要同步岗位id集合
     */
    @Override
    public Map<String, List<Long>> addWaitSyncLogs(DynamicObject[] beforePositionDys, DynamicObject[] afterPositionDys) {
        // When there is nothing to record or sync is switched off, an empty map is returned, no
        // log is written and the thread-local is left as it was; otherwise the same map is both
        // returned and stored for commonSyncPositions.
        if (afterPositionDys == null || afterPositionDys.length == 0) {
            LOGGER.warn("afterPositionDys is empty");
            return Collections.emptyMap();
        }

        if (isDisableSyncPlatformPosition()) {
            return Collections.emptyMap();
        }

        // Only versions whose datastatus equals the effecting status take part; other versions in
        // the array are ignored, and if none remain nothing is logged.
        List<DynamicObject> positions = Arrays.stream(afterPositionDys).filter(position -> HRStringUtils.equals(position.getString("datastatus"), HisModelDataStatusEnum.EFFECTING.getStatus())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(positions)) {
            LOGGER.info("positions is empty");
            return Collections.emptyMap();
        }

        int size = positions.size();
        Map<Long, DynamicObject> beforePositionMap;
        if (beforePositionDys != null && beforePositionDys.length > 0) {
            // Earlier versions are indexed by boid; when two share a boid, the merge function
            // keeps the later one in the array, so duplicates do not throw.
            beforePositionMap = Arrays.stream(beforePositionDys).collect(Collectors.toMap(beforePositionDy -> beforePositionDy.getLong("boid"), beforePositionDy -> beforePositionDy, (v1, v2) -> v2));
        } else {
            beforePositionMap = Collections.emptyMap();
        }

        List<Long> positionBoIds = positions.stream().map(position -> position.getLong("boid")).collect(Collectors.toList());
        // Platform positions are fetched once for all ids; an id missing from the returned map
        // means the platform has no such position yet, which drives the branches below.
        Map<Long, Position> bosPositionsMap = UserServiceHelper.getPositions(positionBoIds, true);

        // 岗位Map，key：岗位id，value：岗位数据
        Map<Long, DynamicObject> positionMap = new HashMap<>(size);
        // 需要同步的岗位Map，key：同步岗位服务名，value：岗位id集合
        Map<String, List<Long>> syncPositionIdsMap = new HashMap<>(size);

        positions.forEach(position -> {
            long positionId = position.getLong("boid");
            Position bosPosition = bosPositionsMap.get(positionId);
            // positionMap supplies the version each log is built from; if several effecting
            // versions share one boid, the last one is kept, while the id can be added to a list
            // once per version.
            positionMap.put(positionId, position);
            // 同步服务名
            String serviceName;
            long changeSceneId = position.getLong("changescene.id");
            // 岗位启用变更场景
            if (changeSceneId == 1070L) {
                serviceName = "enablePosition";
                // 平台岗位不存在，则添加岗位到信息中心或修改，启用岗位的时候平台不存在，启用的时候需要调用addOrUpdate接口
                if (bosPosition == null) {
                    if (!syncPositionIdsMap.containsKey("addOrUpdatePosition")) {
                        syncPositionIdsMap.put("addOrUpdatePosition", new ArrayList<>(16));
                    }
                    syncPositionIdsMap.get("addOrUpdatePosition").add(positionId);
                    return;
                }
                // 岗位失效变更场景
            } else if (changeSceneId == 1040L) {
                serviceName = "disablePosition";
            } else {
                serviceName = "addOrUpdatePosition";
                DynamicObject beforePosition = beforePositionMap.get(positionId);
                // 其他变更场景下启用状态发生变化时，需额外同步启用或禁用
                if (!HRObjectUtils.isEmpty(beforePosition) && bosPosition != null) {
                    String afterEnable = position.getString("enable");
                    String beforeEnable = beforePosition.getString("enable");
                    // 启用状态发生变更
                    if (!HRStringUtils.equals(beforeEnable, afterEnable)) {
                        // Example: before "1" and after "0" gives disablePosition; any other
                        // change, such as "0" to "1", gives enablePosition. This entry is in
                        // addition to the addOrUpdatePosition check below, so one id can appear
                        // under two service names. It is only considered when both the earlier
                        // version and the platform position exist.
                        String enableOrDisableServiceName = HRStringUtils.equals(beforeEnable, "1") ? "disablePosition" : "enablePosition";
                        if (comparePositionIsNeedSync(position, bosPosition, enableOrDisableServiceName)) {
                            if (!syncPositionIdsMap.containsKey(enableOrDisableServiceName)) {
                                syncPositionIdsMap.put(enableOrDisableServiceName, new ArrayList<>(16));
                            }
                            syncPositionIdsMap.get(enableOrDisableServiceName).add(positionId);
                        }
                    }
                }
            }
            // Final gate for the chosen service name: comparePositionIsNeedSync decides whether
            // the platform data really differs, so a position matching the platform gets no entry
            // under that name.
            if (comparePositionIsNeedSync(position, bosPosition, serviceName)) {
                if (!syncPositionIdsMap.containsKey(serviceName)) {
                    syncPositionIdsMap.put(serviceName, new ArrayList<>(16));
                }
                syncPositionIdsMap.get(serviceName).add(positionId);
            }
        });

        SyncPositionLogRepository syncPositionLogRepository = SyncPositionLogRepository.getRepository();
        List<DynamicObject> syncPositionLogs = new ArrayList<>(size);

        // 将要同步的岗位信息放入同步表中
        syncPositionIdsMap.forEach((serviceName, positionIds) -> {
            // 先将之前未同步成功的日志废弃掉
            syncPositionLogRepository.discardByPositionIds(positionIds, serviceName);
            // Each log is built from the version held in positionMap; logs for all service names
            // are collected and saved together after the loop.
            syncPositionLogs.addAll(positionIds.stream().map(positionId -> buildSyncPositionLog(positionMap.get(positionId), serviceName)).collect(Collectors.toList()));
        });
        // Reached even when no id needs syncing, in which case an empty array is saved.
        syncPositionLogRepository.save(syncPositionLogs.toArray(new DynamicObject[]{}));
        // Set only after the logs are saved, because syncBosPosition reads these logs back and
        // skips any id that has none for its service name.
        syncThreadLocal.set(syncPositionIdsMap);

        return syncPositionIdsMap;
    }

    /**
     * 平台岗位校验
     *
     * @param reqs 岗位参数
     * @return 校验结果，与参数一一对应
     */
    @Override
    public List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs) {
        if (CollectionUtils.isEmpty(reqs)) {
            LOGGER.warn("reqs is empty");
            return Collections.emptyList();
        }

        int size = reqs.size();
        // results is filled one-to-one with reqs in the same order, so index i of the output
        // always answers index i of the input.
        List<BosPositionValidateResult> results = new ArrayList<>(size);

        try {
            List<String> positionNumbers = new ArrayList<>(size);
            for (BosPositionValidateReq req : reqs) {
                positionNumbers.add(req.getPositionNumber());
                // Every result starts as passed; only the checks below or an exception turn it to
                // failed.
                BosPositionValidateResult result = new BosPositionValidateResult();
                result.setResult(true);
                results.add(result);
            }

            // With sync switched off, every request passes without any query.
            if (isDisableSyncPlatformPosition()) {
                return results;
            }

            // Numbers found among the position bills are never flagged below; only numbers unknown
            // there are checked against the platform.
            Map<String, List<DynamicObject>> numberAndPositionMap = PositionBillQueryRepository.getInstance().queryPositionByNumbers(positionNumbers);
            LOGGER.info("UserServiceHelper.getPositionsByNumber positionNumbers:{}", positionNumbers);
            Map<String, Position> bosPositionMap = UserServiceHelper.getPositionsByNumber(positionNumbers, false);
            LOGGER.info("UserServiceHelper.getPositionsByNumber bosPositionMap:{}", bosPositionMap);

            for (int i = 0; i < size; i++) {
                BosPositionValidateReq req = reqs.get(i);
                String positionNumber = req.getPositionNumber();
                // A request is checked only when its number is unknown in the bill query but
                // exists on the platform, and a request whose id equals the platform id passes
                // unchanged.
                if (!numberAndPositionMap.containsKey(positionNumber) && bosPositionMap.containsKey(positionNumber)) {
                    BosPositionValidateResult result = results.get(i);
                    Position bosPosition = bosPositionMap.get(positionNumber);
                    long positionId = req.getPositionId();
                    long bosPositionId = bosPosition.getId();
                    if (positionId != bosPositionId) {
                        long bosPositionOrgId = bosPosition.getDptId();
                        long positionOrgId = req.getPositionOrgId();
                        String bosPositionName = bosPosition.getName().getLocaleValue();
                        String positionName = req.getPositionName().getLocaleValue();
                        // Names are compared by their current-locale value. Example: request id 0,
                        // platform id 500, same name and same department id: the result passes and
                        // carries 500 as bosPositionId; same name and department but request id
                        // 42: fails; different name or department: fails whatever the id.
                        if (HRStringUtils.equals(bosPositionName, positionName) && bosPositionOrgId == positionOrgId) {
                            if (positionId == 0) {
                                result.setBosPositionId(bosPositionId);
                            } else {
                                result.setResult(false);
                                result.setMessage(ResManager.loadKDString("岗位编码在“基础服务云>企业建模>人员管理>岗位”中已存在，请修改。", "BosPositionServiceImpl_1", "hrmp-hbpm-business", new Object[0]));
                            }
                        } else {
                            result.setResult(false);
                            result.setMessage(ResManager.loadKDString("岗位编码在“基础服务云>企业建模>人员管理>岗位”中已存在，请修改。", "BosPositionServiceImpl_1", "hrmp-hbpm-business", new Object[0]));
                        }
                    }
                }
            }
            return results;
        } catch (Exception e) {
            String message = ResManager.loadKDString("平台岗位校验异常", "BosPositionServiceImpl_0", "hrmp-hbpm-business", new Object[0]);
            LOGGER.error(message, e);
            String errorMessage = String.format("%s：%s", message, e.getMessage());
            for (BosPositionValidateResult result : results) {
                result.setResult(false);
                result.setMessage(errorMessage);
            }
            throw new KDException(new ErrorCode("bosPositionValidate_error", errorMessage));
        }
    }

    /**
     * 添加更新岗位
     *
     * @param positionIds 操作岗位id值
     */
    @Override
    public void addOrUpdatePositions(List<Long> positionIds) {
        // The lambda maps each version onto a platform Position whose id is the boid, turns enable
        // "1" into true and anything else into false, and returns the OperationResult, whose
        // per-row errors syncBosPosition reads back by primary key.
        syncBosPosition(positionIds, "addOrUpdatePosition",
                (positions, syncLogMap) -> {
                    List<Position> bosPositionReqs = positions.stream().map(positionDy -> {
                        Position position = new Position();
                        position.setId(positionDy.getLong("boid"));
                        position.setNumber(positionDy.getString("number"));
                        position.setName(positionDy.getLocaleString("name"));
                        position.setDptId(positionDy.getLong("adminorg.id"));
                        position.setRemarks(positionDy.getLocaleString("description"));
                        position.setMainPosition(positionDy.getBoolean("isleader"));
                        position.setSuperiorPositionId(positionDy.getLong("parent.id"));
                        String enable = positionDy.getString("enable");
                        position.setEnable(HRStringUtils.equals(enable, "1"));
                        return position;
                    }).collect(Collectors.toList());
                    LOGGER.info("invoke UserServiceHelper.addOrUpdatePositions bosPositionReqs:{}", bosPositionReqs);
                    // The platform call runs in its own new transaction: a thrown error marks only
                    // that transaction for rollback and is rethrown as KDException, which
                    // syncBosPosition catches to mark every log failed; close in finally always
                    // ends the transaction.
                    TXHandle txHandle = TX.requiresNew();
                    OperationResult operationResult = null;
                    try {
                        operationResult = (OperationResult) UserServiceHelper.addOrUpdatePositions(bosPositionReqs);
                    } catch (Exception e) {
                        LOGGER.error("invoke UserServiceHelper.addOrUpdatePositions error ", e);
                        txHandle.markRollback();
                        throw new KDException(new ErrorCode("bosPositionValidate_error", e.getMessage()));
                    } finally {
                        txHandle.close();
                        LOGGER.info("invoke UserServiceHelper.addOrUpdatePositions return operationResult:{}", operationResult);
                    }
                    return operationResult;
                });
    }

    /**
     * 启用岗位
     *
     * @param positionIds 操作岗位id值
     */
    @Override
    public void enablePositions(List<Long> positionIds) {
        // Sends the set of position ids to the platform enable call in a new transaction and
        // returns its map from id to message; a non-empty message for an id marks that log failed
        // in syncBosPosition.
        syncBosPosition(positionIds, "enablePosition",
                (positions, syncLogMap) -> {
                    Set<Long> positionIdSet = positions.stream().map(position -> position.getLong("id")).collect(Collectors.toSet());
                    LOGGER.info("invoke UserServiceHelper.enablePosition positionIdSet:{}", positionIdSet);
                    TXHandle txHandle = TX.requiresNew();
                    Map<Long, String> result = null;
                    try {
                        result = UserServiceHelper.enablePosition(positionIdSet);
                    } catch (Exception e) {
                        LOGGER.error("invoke UserServiceHelper.enablePosition error ", e);
                        txHandle.markRollback();
                        throw new KDException(new ErrorCode("bosPositionValidate_error", e.getMessage()));
                    } finally {
                        txHandle.close();
                        LOGGER.info("invoke UserServiceHelper.enablePosition return result:{}", result);
                    }
                    return result;
                });
    }

    /**
     * 禁用岗位
     *
     * @param positionIds 操作岗位id值
     */
    @Override
    public void disablePositions(List<Long> positionIds) {
        // Same shape as enablePositions, but the id set goes to the platform disable call.
        syncBosPosition(positionIds, "disablePosition",
                (positions, syncLogMap) -> {
                    Set<Long> positionIdSet = positions.stream().map(position -> position.getLong("id")).collect(Collectors.toSet());
                    LOGGER.info("invoke UserServiceHelper.disablePosition positionIdSet:{}", positionIdSet);
                    TXHandle txHandle = TX.requiresNew();
                    Map<Long, String> result = null;
                    try {
                        result = UserServiceHelper.disablePosition(positionIdSet);
                    } catch (Exception e) {
                        LOGGER.error("invoke UserServiceHelper.disablePosition error ", e);
                        txHandle.markRollback();
                        throw new KDException(new ErrorCode("bosPositionValidate_error", e.getMessage()));
                    } finally {
                        txHandle.close();
                        LOGGER.info("invoke UserServiceHelper.disablePosition return result:{}", result);
                    }
                    return result;
                });
    }

    /**
     * 同步BOS岗位服务
     *
     * @param positionIds 操作岗位id值
     * @param serviceName 服务名
     * @param function    操作岗位方法 第一个参数：需要同步的岗位记录集合，第二个参数：岗位id与同步日志的Map集合
     */
    private void syncBosPosition(List<Long> positionIds, String serviceName, BiFunction<List<DynamicObject>, Map<Long, DynamicObject>, Object> function) {
        if (CollectionUtils.isEmpty(positionIds)) {
            LOGGER.warn("positionIds is empty");
            return;
        }
        LOGGER.info("start sync position positionIds:{},serviceName:{}", positionIds, serviceName);
        if (isDisableSyncPlatformPosition()) {
            return;
        }
        SyncPositionLogRepository syncPositionLogRepository = SyncPositionLogRepository.getRepository();
        // 查询要同步的岗位同步日志
        Map<Long, DynamicObject> syncLogMap = syncPositionLogRepository.queryLatestNotSyncSuccessLog(positionIds, serviceName);
        if (syncLogMap.isEmpty()) {
            LOGGER.info("syncLogMap is empty");
            return;
        }
        // From here any exception, including one thrown by function, is caught below and marks
        // every queried log as failed, not only the ones pushed; the logs are still updated
        // afterwards.
        try {
            List<Long> syncLogPositionIds = new ArrayList<>(syncLogMap.keySet());
            // 查询要同步的岗位信息
            DynamicObject[] positions = PositionQueryRepository.getInstance().queryCurEffectingPosition(syncLogPositionIds, String.join(",", "boid", "number", "name", "adminorg.id", "description", "parent.id", "isleader", "enable", "sourcevid"));
            // 存在日志但岗位不存在时，不做同步
            if (positions.length == 0) {
                LOGGER.info("positions is empty");
                return;
            }
            // 信息中心岗位Map，key：岗位id，value：BOS岗位
            Map<Long, Position> bosPositionsMap = UserServiceHelper.getPositions(new ArrayList<>(syncLogPositionIds), true);
            // 再次筛选真正需要同步的岗位
            List<DynamicObject> needSyncPositions = Arrays.stream(positions).filter(position -> comparePositionIsNeedSync(position, bosPositionsMap.get(position.getLong("id")), serviceName)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(needSyncPositions)) {
                LOGGER.info("needSyncPositions is empty");
                return;
            }
            // A parent id of 0 means no parent and is not looked up; the returned map tells the
            // loop below which parents already exist on the platform.
            List<Long> parentPositionIds = needSyncPositions.stream().map(position -> position.getLong("parent.id")).filter(parentId -> parentId != 0).collect(Collectors.toList());
            // 信息中心上级岗位Map，key：岗位id，value：BOS岗位
            Map<Long, Position> parentBosPositionMap = UserServiceHelper.getPositions(parentPositionIds, false);

            // 同步时间
            Date syncTime = new Date();
            // The push happens before any log is changed, so if it throws, no log has been set to
            // success.
            Object result = function.apply(needSyncPositions, syncLogMap);

            // 先将同步的岗位日志标记为同步成功
            needSyncPositions.forEach(position -> {
                long positionId = position.getLong("boid");
                DynamicObject syncLog = syncLogMap.get(positionId);
                String syncStatus = syncLog.getString("syncstatus");
                // The retry count grows only for logs that had failed or were waiting for a
                // parent; example: a failed log with retrycount 2 becomes 3, while a first attempt
                // from WAIT_SYNC keeps its count.
                if (HRStringUtils.equals(syncStatus, SyncStatusEnum.SYNC_FAILED.getCode()) || HRStringUtils.equals(syncStatus, SyncStatusEnum.PARENT_WAIT_SYNC.getCode())) {
                    int retryCount = syncLog.getInt("retrycount");
                    syncLog.set("retrycount", retryCount + 1);
                }
                syncLog.set("synctime", syncTime);
                syncLog.set("syncstatus", SyncStatusEnum.SYNC_SUCCESS.getCode());
                // 记录同步的岗位版本
                syncLog.set("positionvid", position.getLong("sourcevid"));
                long parentId = position.getLong("parent.id");
                // 有父岗位 && 平台上不存在对应的父岗位 && add or update，当前岗位需要进入等待父岗位同步。
                if (parentId != 0 && !parentBosPositionMap.containsKey(parentId) && HRStringUtils.equals(serviceName, "addOrUpdatePosition")) {
                    syncLog.set("syncstatus", SyncStatusEnum.PARENT_WAIT_SYNC.getCode());
                }
            });

            // Per-row outcomes override the statuses just set: for an OperationResult, each
            // error's primary key is the position id whose log becomes failed with that message;
            // for a map, only entries with a non-empty message fail. Any other return type throws,
            // and the catch below then fails all logs.
            if (result instanceof OperationResult) {
                OperationResult operationResult = (OperationResult) result;
                if (!operationResult.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                        Long positionId = (Long) operateInfo.getPkValue();
                        DynamicObject syncPositionLog = syncLogMap.get(positionId);
                        syncPositionLog.set("errormsg", operateInfo.getMessage());
                        syncPositionLog.set("syncstatus", SyncStatusEnum.SYNC_FAILED.getCode());
                    }
                }
            } else if (result instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<Long, String> resultMap = (Map<Long, String>) result;
                if (!resultMap.isEmpty()) {
                    resultMap.forEach((positionId, message) -> {
                        DynamicObject syncPositionLog = syncLogMap.get(positionId);
                        if (HRStringUtils.isNotEmpty(message)) {
                            syncPositionLog.set("errormsg", message);
                            syncPositionLog.set("syncstatus", SyncStatusEnum.SYNC_FAILED.getCode());
                        }
                    });
                }
            } else {
                throw new RuntimeException("Unsupported result");
            }
        } catch (Exception e) {
            String message = ResManager.loadKDString("同步平台岗位异常", "BosPositionServiceImpl_2", "hrmp-hbpm-business", new Object[0]);
            LOGGER.error(message, e);
            String errorMessage = String.format("%s：%s", message, e.getMessage());
            // Covers every queried log, including those filtered out of needSyncPositions.
            syncLogMap.forEach((positionId, syncLog) -> {
                syncLog.set("errormsg", errorMessage);
                syncLog.set("syncstatus", SyncStatusEnum.SYNC_FAILED.getCode());
                syncLog.set("synctime", new Date());
            });
        }
        // Runs after success or a caught failure alike; the early returns above, when no position
        // is found or none needs sync, leave the queried logs unchanged.
        syncPositionLogRepository.update(syncLogMap.values().toArray(new DynamicObject[]{}));
        LOGGER.info("end sync position positionIds:{},serviceName:{}", positionIds, serviceName);
    }

    /**
     * 创建同步岗位日志
     *
     * @param position    岗位
     * @param serviceName 服务名
     * @return 同步岗位日志
     */
    private DynamicObject buildSyncPositionLog(DynamicObject position, String serviceName) {
        // The log points to the position by boid and to the version by the row's own id, copies
        // the fields as they are at change time, and starts in WAIT_SYNC with zero retries under
        // the given service name, created by the current user; syncBosPosition later overwrites
        // positionvid with sourcevid.
        DynamicObject syncPositionLog = SyncPositionLogRepository.getRepository().generateEmptyDynamicObject();
        syncPositionLog.set("position", position.getLong("boid"));
        syncPositionLog.set("positionvid", position.getLong("id"));
        syncPositionLog.set("name", position.getString("name"));
        syncPositionLog.set("number", position.getString("number"));
        syncPositionLog.set("adminorg", position.get("adminorg"));
        syncPositionLog.set("parent", position.get("parent"));
        syncPositionLog.set("isleader", position.getString("isleader"));
        syncPositionLog.set("enable", position.getString("enable"));
        syncPositionLog.set("syncstatus", SyncStatusEnum.WAIT_SYNC.getCode());
        syncPositionLog.set("retrycount", 0);
        syncPositionLog.set("servicename", serviceName);
        syncPositionLog.set("creator", RequestContext.get().getCurrUserId());
        return syncPositionLog;
    }

    @Override
    public boolean isDisableSyncPlatformPosition() {
        // The isPositionSyncPlatform parameter is read on every call; sync counts as off, and true
        // is returned, when the row is missing or its value is "0", and any other value means on.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        QFilter filter = new QFilter("number", "=", "isPositionSyncPlatform");
        DynamicObject config = serviceHelper.queryOne("value", filter.toArray());
        // 未配置该参数或者未开启岗位同步平台功能，直接不走后续流程
        if (HRObjectUtils.isEmpty(config) || HRStringUtils.equals(config.getString("value"), "0")) {
            LOGGER.info("sync position not enabled");
            return true;
        }
        return false;
    }

    /**
     * 根据上下文判断是否需要同步岗位
     *
     * @param positionDy  岗位
     * @param bosPosition 平台岗位
     * @param serviceName 服务名
     * @return 是否需要同步
     */
    private boolean comparePositionIsNeedSync(DynamicObject positionDy, Position bosPosition, String serviceName) {
        // 启用状态
        String enable = positionDy.getString("enable");
        // For addOrUpdatePosition, a position the platform lacks is pushed only if enabled ("1");
        // otherwise any difference in name, number, department, parent, description or main flag
        // triggers it, while a difference in enable alone does not. disablePosition needs local
        // "0" and platform enabled; enablePosition is needed when the platform lacks the position,
        // or with local "1" and platform disabled. Unknown names return false.
        switch (serviceName) {
            case "addOrUpdatePosition":
                if (bosPosition == null) {
                    return HRStringUtils.equals(positionDy.getString("enable"), "1");
                } else {
                    // 岗位名称变更
                    if (checkLocalString(bosPosition.getName(), positionDy.getLocaleString("name"))) {
                        return true;
                        // 岗位编码变更
                    } else if (!HRStringUtils.equals(positionDy.getString("number"), bosPosition.getNumber())) {
                        return true;
                        // 管理行政组织变更
                    } else if (positionDy.getLong("adminorg.id") != bosPosition.getDptId()) {
                        return true;
                        // 上级岗位变更
                    } else if (positionDy.getLong("parent.id") != bosPosition.getSuperiorPositionId()) {
                        return true;
                        // 岗位描述变更
                    } else if (checkLocalString(bosPosition.getRemarks(), positionDy.getLocaleString("description"))) {
                        return true;
                        // 主岗变更
                    } else if (positionDy.getBoolean("isleader") != bosPosition.isMainPosition()) {
                        return true;
                    }
                }
                break;
            case "disablePosition":
                if (bosPosition == null) {
                    return false;
                }
                return HRStringUtils.equals(enable, "0") && bosPosition.isEnable();
            case "enablePosition":
                if (bosPosition == null) {
                    return true;
                }
                return HRStringUtils.equals(enable, "1") && !bosPosition.isEnable();
            default:
                break;
        }
        return false;
    }

    /**
     * 文本类型是否变更
     *
     * @param value1 原值
     * @param value2 新值
     * @return false：未变更，true：已变更
     */
    private Boolean checkLocalString(ILocaleString value1, ILocaleString value2) {
        Boolean flag = false;
        // Both values become language-to-text maps and the union of their languages is compared; a
        // language counts as changed only when at least one side is non-empty and the two differ.
        // Example: old zh "A" against new zh "A" with empty en is unchanged; against new zh "B" it
        // is changed.
        LocaleString oldValue = LocaleString.fromMap(value1);
        LocaleString newValue = LocaleString.fromMap(value2);
        Set<String> langEnvSet = new HashSet<>(newValue.keySet());
        langEnvSet.addAll(oldValue.keySet());
        for (String key : langEnvSet) {
            String newValueStr = newValue.get(key);
            String oldValueStr = oldValue.get(key);
            // 前后不都为空且不相等，可以认为变更了
            if ((!HRStringUtils.isEmpty(newValueStr) || !HRStringUtils.isEmpty(oldValueStr)) && !HRStringUtils.equals(newValueStr, oldValueStr)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public void commonSyncPositions() {
        // Uses the map stored by addWaitSyncLogs on this thread and does nothing without one.
        // Groups run in the map's iteration order, which a HashMap does not fix, so add, enable
        // and disable have no set order between them.
        Map<String, List<Long>> toSyncPositionMap = syncThreadLocal.get();
        if (toSyncPositionMap == null || toSyncPositionMap.size() == 0) {
            return;
        }
        toSyncPositionMap.forEach((serviceName, positionIds) -> {
            switch (serviceName) {
                case "addOrUpdatePosition":
                    addOrUpdatePositions(positionIds);
                    break;
                case "enablePosition":
                    enablePositions(positionIds);
                    break;
                case "disablePosition":
                    disablePositions(positionIds);
                    break;
                default:
                    break;
            }
        });
        // Reached only after every group has run; if a dispatch throws, the map stays on the
        // thread until clear is called.
        syncThreadLocal.remove();
    }

    @Override
    public void clear() {
        // Drops pending work without syncing it; the logs already saved stay in their waiting
        // state.
        syncThreadLocal.remove();
    }
}
