/*
 * Persists position change history at three levels. There is one master record per position
 * (hbpm_chgrecord), one event per change (hbpm_chgrecordevt) whose parent is the master, and one
 * detail row per changed field (hbpm_chgrecorddetail) whose parent is the event. Masters already
 * stored are loaded by position id; missing ones are built once per position and reused by later
 * changes in the same batch. New masters, events and details are saved in that order, parents
 * before children. All new ids come from a GetIdsMethod queue that is refilled in batches.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailEntity;
import kd.hrmp.hbpm.business.domain.position.service.IChangeDetailService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionChangeDetailRepository;
import kd.hrmp.hbpm.business.utils.DynamicConvertUtils;
import kd.hrmp.hbpm.common.constants.PositionDetailConstants;

/**
 * 岗位变更履历保存
 *
 */
public class PositionChangeDetailServiceImpl implements IChangeDetailService {
	/**
	 * Shared logger for all instances.
	 */
	private static Log LOG = LogFactory.getLog(PositionChangeDetailServiceImpl.class);

	/**
	 * Entity metadata is resolved when each instance is created; ChangeEventServiceImpl creates a
	 * new instance per call.
	 */
	private MainEntityType dataEntityTypeDetail = MetadataServiceHelper.getDataEntityType("hbpm_chgrecord");
	private MainEntityType dataEntityTypeEvent = MetadataServiceHelper.getDataEntityType("hbpm_chgrecordevt");
	private MainEntityType dataEntityTypeEventDetail = MetadataServiceHelper.getDataEntityType("hbpm_chgrecorddetail");
	/**
	 * Replaced on every saveChangeDetail call. The build methods depend on it being set before
	 * dealChangeInfo runs.
	 */
	private PositionChangeDetailServiceImpl.GetIdsMethod getIdsMethod;

	/**
	 * description 保存变更履历 -
	 *
	 */
	@Override
	public void saveChangeDetail(List<ChangeDetailEntity> changeDetails) {
		if (changeDetails != null && changeDetails.size() > 0) {
			// 1.判断是否存在
			List<Long> boids = changeDetails.stream().filter((data) -> {
				return data.getBoid() != null;
			}).map(ChangeDetailEntity::getBoid).collect(Collectors.toList());
			LOG.info("PositionChangeDetailServiceImpl saveChangeDetail valideAndFilterData changeDetails  boids {}",
					boids);
			// If every boid is null, nothing is built or saved.
			if (boids != null && boids.size() > 0) {
				// 获取已经存在在表中的数据,如果存在则只需要保存事件即可
				Map<Long, DynamicObject> detailMap = new HashMap<>(boids.size());
				DynamicObject[] existMainDatas = PositionChangeDetailRepository.getInstance()
						.getBaseInfoByPositionIds(boids);
				// Existing masters are keyed by their position id. If two masters share a
				// position, the last one wins.
				detailMap.putAll(Arrays.stream(existMainDatas)
						.collect(Collectors.toMap(dy -> dy.getLong("position.id"), dy -> dy, (v1, v2) -> v2)));

				// ids构建
				getIdsMethod = new PositionChangeDetailServiceImpl.GetIdsMethod(changeDetails.size());
				// 新增主实体信息
				List<DynamicObject> detailNewData = new ArrayList<>(boids.size() - detailMap.size());
				// 事件信息
				List<DynamicObject> eventNewData = new ArrayList<>(changeDetails.size());
				// 事件详情
				List<DynamicObject> eventDetailNewData = new ArrayList<>(changeDetails.size() * 2);
				// 关联变更记录
				List<ChangeDetailEntity> relationChangeDatas = new ArrayList<>(changeDetails.size());

				LOG.info("PositionChangeDetailServiceImpl saveChangeDetail attrChangeDatas {}",
						changeDetails);

				// Fills the three output lists; detailMap also gains newly built masters.
				dealChangeInfo(detailMap, changeDetails, detailNewData, eventNewData, eventDetailNewData);

				LOG.info("PositionChangeDetailServiceImpl saveChangeDetail relationChangeDatas {}",
						relationChangeDatas);

				// 保存
				if (detailNewData.size() > 0) {
					// Masters are saved before events and events before details, so each parent id
					// exists when its children are stored.
					SaveServiceHelper.save(detailNewData.toArray(new DynamicObject[0]));
				}
				if (eventNewData.size() > 0) {
					SaveServiceHelper.save(eventNewData.toArray(new DynamicObject[0]));
				}
				if (eventDetailNewData.size() > 0) {
					SaveServiceHelper.save(eventDetailNewData.toArray(new DynamicObject[0]));
				}
			}
		} else {
			LOG.info("PositionChangeDetailServiceImpl saveChangeDetail valideAndFilterData changeDetails {}",
					changeDetails);
		}

	}

	/**
	 * 主数据变化处理
	 *
	 */
	private void dealChangeInfo(Map<Long, DynamicObject> detailMap, List<ChangeDetailEntity> attrChangeDatas,
			List<DynamicObject> detailNewData, List<DynamicObject> eventNewData,
			List<DynamicObject> eventDetailNewData) {

		for (ChangeDetailEntity data : attrChangeDatas) {
			DynamicObject after = data.getAfter();
			// Changes with no after snapshot produce no rows at all.
			if (after == null) {
				continue;
			}
			long boid = after.getLong("boid");
			DynamicObject dyDetail = detailMap.get(boid);
			// A newly built master is stored back in detailMap. Two changes for the same new boid
			// 7 therefore yield one master and two events.
			if (dyDetail == null) {
				dyDetail = buildDetailData(data);
				detailMap.put(boid, dyDetail);
				detailNewData.add(dyDetail);
			}
			// 事件
			DynamicObject dyEvent = buildEventData(data, dyDetail.getLong("id"));
			eventNewData.add(dyEvent);

			Long changeSceneId = data.getChangeSceneId();
			// Field-level rows are built only when a before snapshot exists to compare against and
			// the scene is not 1010, 1050 or 1030. For excluded scenes only the event is recorded.
			if (changeSceneId != 1010L && changeSceneId != 1050L && changeSceneId != 1030L && data.getBefore() != null) {
				List<DynamicObject> eventDetails = this.buildChangeEventDetailEntity(data, dyEvent.getLong("id"));
				eventDetailNewData.addAll(eventDetails);
			}
		}
	}

	/**
	 * description 构建详情对象
	 *
	 */
	private DynamicObject buildDetailData(ChangeDetailEntity data) {
		DynamicObject positionData = data.getAfter();
		DynamicObject dyDetail = new DynamicObject(dataEntityTypeDetail);
		// The master's id is drawn from the shared queue; its position is the after record's boid.
		dyDetail.set("id", getIdsMethod.getId());
		dyDetail.set("creator", positionData.get("creator"));
		dyDetail.set("createtime", positionData.get("createtime"));
		dyDetail.set("modifier", positionData.get("modifier"));
		dyDetail.set("modifytime", positionData.get("modifytime"));
		dyDetail.set("initdatasource", positionData.get("initdatasource"));
		dyDetail.set("position", positionData.getLong("boid"));
		dyDetail.set("org", positionData.get("org"));
		return dyDetail;
	}

	/**
	 * description 构建事件对象
	 *
	 */
	private DynamicObject buildEventData(ChangeDetailEntity data, long detailId) {
		DynamicObject dyEvent = new DynamicObject(dataEntityTypeEvent);
		// The row's own id comes from the queue, separate from the event id that the caller passed
		// in and stored under "event".
		dyEvent.set("id", getIdsMethod.getId());
		dyEvent.set("event", data.getEventId());
		dyEvent.set("targetposition", data.getBoid());
		dyEvent.set("changetype", data.getChangeTypeId());
		dyEvent.set("changescene", data.getChangeSceneId());
		dyEvent.set("changedate", data.getChangeDate());
		dyEvent.set("operatetime", data.getOperateTime());
		dyEvent.set("operator", data.getModifier());
		dyEvent.set("parent", detailId);

		dyEvent.set("changereason", data.getChangeReasonId());
		dyEvent.set("changedescription", data.getChangedescription());

		DynamicObject after = data.getAfter();
		if (after != null) {
			// hisposition stores the after record's own id, while targetposition holds its boid.
			dyEvent.set("hisposition", after.getLong("id"));
		}

		return dyEvent;
	}

	/**
	 * description 构建变更事件明细对象
	 *
	 */
	private List<DynamicObject> buildChangeEventDetailEntity(ChangeDetailEntity data, long eventId) {
		DynamicObject positionData = data.getAfter();
		DynamicObject beforeData = data.getBefore();
		List<DynamicObject> result = new ArrayList<>(16);
		// A new comparer is built per change, excluding PositionDetailConstants.EXCLUDEPROPS from
		// the diff.
		DynamicConvertUtils dynamicCompareUtils = new DynamicConvertUtils(PositionDetailConstants.EXCLUDEPROPS);
		// 比较动态对象差异部分
		List<DynamicConvertUtils.CompareResult> compareResults = dynamicCompareUtils.compareAndGetAllDiffCol(positionData, beforeData);
		// 构建变更信息
		if (compareResults != null && compareResults.size() > 0) {
			for (DynamicConvertUtils.CompareResult compareResult : compareResults) {
				// Properties that compare as equal produce no row.
				if (compareResult.isSame()) {
					continue;
				}
				DynamicObject dyEventdetail = new DynamicObject(this.dataEntityTypeEventDetail);
				dyEventdetail.set("changeoperate", data.getChangeOperateId());
				// The entity name stored here is what the display service later groups by to query
				// values and property metadata.
				dyEventdetail.set("changentity", positionData.getDataEntityType().getName());
				dyEventdetail.set("parent", eventId);
				dyEventdetail.set("propkey", compareResult.getPropKey());
				dyEventdetail.set("beforevalue", compareResult.getBeforeValue());
				dyEventdetail.set("aftervalue", compareResult.getAfterValue());
				result.add(dyEventdetail);
			}
		}

		return result;
	}

	/**
	 * Hands out pre-generated global ids one at a time, fetching a new batch of `size` ids
	 * whenever the queue is empty.
	 */
	public static class GetIdsMethod {
		private int size;
		private Queue<Long> ids;

		/**
		 * Private, so only the enclosing class can create one.
		 */
		private GetIdsMethod(int size) {
			this.size = size;
		}

		/**
		 * Replaces the queue with `size` freshly generated ids.
		 */
		public void initIds() {
			long[] dbIds = DB.genGlobalLongIds(this.size);
			Queue<Long> ids = new LinkedList<>();

			for (long id : dbIds) {
				ids.add(id);
			}

			this.ids = ids;
		}

		/**
		 * Refills the queue when it is empty. It returns 0 only if the queue is still empty after
		 * refilling, for example when size is 0.
		 */
		public long getId() {
			if (this.ids == null || this.ids.size() <= 0) {
				this.initIds();
			}

			if (this.ids != null && this.ids.size() > 0) {
				Long id = this.ids.poll();
				return id == null ? 0L : id;
			} else {
				return 0L;
			}
		}
	}
}
