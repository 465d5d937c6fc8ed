/*
 * Replays pending position sync log entries against the base platform. It picks up entries in
 * wait, syncing, failed or parent-wait status with fewer than MAX_RETRY_COUNT retries and groups
 * them by servicename. addOrUpdatePosition entries are sent first, ordered parents-first by
 * sortFromHighToLow and addDataFromHighToLow. The enable and disable groups follow, and any other
 * service name is only logged.
 */
package kd.hrmp.hbpm.business.application.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.repository.SyncPositionLogRepository;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

/**
 * 岗位同步基础平台任务(实体)
 *
 */
public class PositionSynBosTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(PositionSynBosTask.class);

	private static final Integer MAX_RETRY_COUNT = 3;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("PositionSynBosTask_execute_start");
		SyncPositionLogRepository syncPosLogRep = SyncPositionLogRepository.getRepository();
		QFilter qFilter = new QFilter("syncstatus", "in", Arrays.asList(SyncStatusEnum.WAIT_SYNC.getCode(),
				SyncStatusEnum.SYNCING.getCode(), SyncStatusEnum.SYNC_FAILED.getCode(), SyncStatusEnum.PARENT_WAIT_SYNC.getCode()));
		// Entries whose retrycount has reached 3 are no longer picked up by this task.
		qFilter.and("retrycount", "<", MAX_RETRY_COUNT);
		DynamicObject[] dys = syncPosLogRep.queryOriginalArray("position,parent,servicename", new QFilter[] { qFilter });
		LOGGER.info("query_result:{}", dys != null ? dys.length : "null");
		if (dys != null && dys.length > 0) {
			// 分组，打包请求调用接口
			Map<String, List<DynamicObject>> synLogMap = Arrays.stream(dys).collect(Collectors.groupingBy(val -> val.getString("servicename")));
			// Add-or-update runs before enable or disable, so a position created in this run
			// exists before its enable or disable call.
			List<DynamicObject> list = synLogMap.get("addOrUpdatePosition");
			if (list != null) {
				// 先新增或更新
				List<DynamicObject> sortList = this.sortFromHighToLow(list);
				List<Long> positionIds = sortList.stream().map(val -> val.getLong("position")).collect(Collectors.toList());
				IBosPositionService.getInstance().addOrUpdatePositions(positionIds);
			}
			// The order of groups from groupingBy is not fixed, so enable and disable may run in
			// either order.
			for (Map.Entry<String, List<DynamicObject>> entry : synLogMap.entrySet()) {
				String serviceName = entry.getKey();
				LOGGER.info("syn_serviceName:{}, size:{}", serviceName, entry.getValue().size());
				if ("addOrUpdatePosition".equals(serviceName)) {
					continue;
				}
				List<Long> positionIds = entry.getValue().stream().map(val -> val.getLong("position")).collect(Collectors.toList());
				if ("enablePosition".equals(serviceName)) {
					IBosPositionService.getInstance().enablePositions(positionIds);
				} else if ("disablePosition".equals(serviceName)) {
					IBosPositionService.getInstance().disablePositions(positionIds);
				} else {
					// Entries under an unknown service name are skipped and stay in their current
					// status.
					LOGGER.warn("not_support_type:{}", serviceName);
				}
			}
		}
		LOGGER.info("PositionSynBosTask_execute_end");
	}

	/**
	 * 根据岗位信息和岗位日志表信息中的上级岗位生成顺序列表
	 *
	 * @param syncPosLogs 待同步的岗位日志
	 * @return List<DynamicObject>
	 */
	private List<DynamicObject> sortFromHighToLow(List<DynamicObject> syncPosLogs) {
		// 岗位Id对应的同步日志
		Map<Long, DynamicObject> posIdToDataMap = Maps.newHashMapWithExpectedSize(syncPosLogs.size());
		// The key is the log's position and the parent link is the log's own parent column. When
		// two logs name the same position, the later one replaces the earlier.
		Map<Long, Long> posIdToParentMap = Maps.newHashMapWithExpectedSize(syncPosLogs.size());
		for (DynamicObject pos : syncPosLogs) {
			posIdToParentMap.put(pos.getLong("position"), pos.getLong("parent"));
			posIdToDataMap.put(pos.getLong("position"), pos);
		}
		List<DynamicObject> sortDataList = Lists.newArrayListWithExpectedSize(syncPosLogs.size());
		Set<Long> inCurrentCreateSets = new HashSet<>(syncPosLogs.size());
		for (DynamicObject pos : syncPosLogs) {
			long posId = pos.getLong("position");
			// Example: logs C (parent B), A (parent 0), B (parent A) give the order A, B, C, so
			// each parent is sent before its children.
			this.addDataFromHighToLow(posId, posIdToParentMap, posIdToDataMap, sortDataList, inCurrentCreateSets);
		}
		return sortDataList;
	}

	/**
	 *  获取上级岗位信息，并排在前面
	 *
	 * @param posId               当前岗位Id
	 * @param posParentBoIdMap    岗位父级map
	 * @param posIdToDataMap      岗位Id map
	 * @param sortDataList        已排序的岗位数据列表
	 * @param inCurrentCreateSets 已处理的岗位Id
	 */
	private void addDataFromHighToLow(long posId, Map<Long, Long> posParentBoIdMap, Map<Long, DynamicObject> posIdToDataMap, List<DynamicObject> sortDataList, Set<Long> inCurrentCreateSets) {
		// A position can be visited again from the outer loop; the contains checks below keep it
		// from being added twice.
		inCurrentCreateSets.add(posId);
		DynamicObject data = posIdToDataMap.get(posId);
		// 当前岗位父级岗位
		Long parent = posParentBoIdMap.get(posId);
		if (null == parent || parent == 0) {
			if (!sortDataList.contains(data)) {
				sortDataList.add(data);
			}
			return;
		}
		DynamicObject parentData = posIdToDataMap.get(parent);
		// 当前岗位父级岗位为空 或者 父级岗位已存在，那么排在队列后面
		if (parentData == null || sortDataList.contains(parentData)) {
			if (!sortDataList.contains(data)) {
				sortDataList.add(data);
			}
			return;
		}
		// 父级岗位不为空 且 不在已排序列表中，那么优先父级岗位入队列，再数据加至后面
		if (inCurrentCreateSets.contains(parent)) {
			LOGGER.info("inCrurentCreateSets:{}", parent);
		} else {
			this.addDataFromHighToLow(parent, posParentBoIdMap, posIdToDataMap, sortDataList, inCurrentCreateSets);
		}
		if (!sortDataList.contains(data)) {
			sortDataList.add(data);
		}
	}
}
