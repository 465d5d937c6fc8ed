/*
 * Turns a batch of saved position records, given as before and after snapshots, into
 * change-history records, change messages, sync logs and long-term plan data. Before snapshots are
 * indexed by boid so each after record can find its earlier state. The loop builds one
 * ChangeDetailEntity per after record whose datastatus is not "0", plus a message unless its
 * change scene is 1030. Change details are saved first, then messages, then standard-position sync
 * logs, then the plan log. The sync and plan steps receive every after record, including the
 * skipped ones.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailEntity;
import kd.hrmp.hbpm.business.domain.position.models.EventMsgBo;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.IChangeDetailService;
import kd.hrmp.hbpm.business.domain.position.service.IChangeEventService;
import kd.hrmp.hbpm.business.domain.position.service.IChangeMsgService;
import kd.hrmp.hbpm.business.domain.position.service.IPositionFutureService;

/**
 * description变更事件服务
 *
 */
public class ChangeEventServiceImpl implements IChangeEventService {

	/**
	 * Eagerly built shared instance; the class holds no fields, so callers can share it.
	 */
	private final static ChangeEventServiceImpl INSTANCE = new ChangeEventServiceImpl();

	public static ChangeEventServiceImpl getInstance() {
		return ChangeEventServiceImpl.INSTANCE;
	}

	/**
	 * description 处理变更事件
	 *
	 */
	@Override
	public void handleChangeEvent(DynamicObject[] beforeData, DynamicObject[] afterData) {
		// With no before data the map stays empty, so every lookup yields a null before snapshot.
		// Collectors.toMap throws on two before rows with the same boid.
		Map<Long, DynamicObject> beforeMap;
		if (beforeData == null) {
			beforeMap = Maps.newHashMapWithExpectedSize(8);
		} else {
			// 需要事件消息和保存创建事件，修改事件
			beforeMap = Arrays.stream(beforeData).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"), dynamicObject -> dynamicObject));
		}

		// One id is reserved per after record, but index only advances for records that are kept.
		// With 3 records where the second has datastatus "0", ids[0] and ids[1] are used and
		// ids[2] stays unused, so index never runs past the array.
		long[] eventIds = DB.genGlobalLongIds(afterData.length);
		int index = 0;
		// One timestamp is shared by every change detail and message in the batch.
		Date now = new Date();

		// Collects every after record, including ones skipped below, for the long-term plan save.
		List<DynamicObject> posList = new ArrayList<>(afterData.length);
		List<ChangeDetailEntity> changeDetails = Lists.newArrayListWithExpectedSize(afterData.length);
		List<EventMsgBo> msgList = new ArrayList<>();

		// The trace id is read once and stamped on every message in this batch.
		String traceId = RequestContext.get().getTraceId();
		for (DynamicObject after : afterData) {
			posList.add(after);

			// 创建,修改事件 划分至变动记录表
			// 未生效数据 不纳入变动记录生成范围
			String datastatus = after.getString("datastatus");
			// Records with datastatus "0" get no event id, change detail or message, but they
			// still reach posList and the sync call.
			if (HRStringUtils.equals("0", datastatus)) {
				continue;
			}
			long eventId = eventIds[index++];

			// 构建变动记录
			long boid = after.getLong("boid");
			DynamicObject before = beforeMap.get(boid);

			long modifier;
			// A modifier id of 0 counts as unset, so the current request user is recorded instead.
			if (after.getLong("modifier.id") == 0L) {
				modifier = RequestContext.get().getCurrUserId();
			} else {
				modifier = after.getLong("modifier.id");
			}
			long changeOperateId = after.getLong("changeoperate.id");
			long changeTypeId = after.getLong("changetype.id");
			long changeSceneId = after.getLong("changescene.id");

			long changeReasonId = after.getLong("changedesc.id");
			String changedescription = after.getString("changedescription");
			Date changeDate = after.getDate("bsed");
			changeDetails.add(new ChangeDetailEntity(boid, before, after, eventId, now, modifier, changeOperateId,
					changeTypeId, changeSceneId, changeReasonId, changeDate, changedescription));

			// 构建消息
			if (changeSceneId != 1030) {
				// Scene 1030 still gets a change detail, but no message.
				msgList.add(new EventMsgBo(before, after, now, traceId, false));
			}
		}

		// 变动记录保存
		IChangeDetailService detail = new PositionChangeDetailServiceImpl();
		// A fresh detail service is built per call; it loads its entity metadata on construction.
		detail.saveChangeDetail(changeDetails);
		// 消息记录
		IChangeMsgService msg = new ChangeMsgServiceImpl();
		msg.handleChangeMsg(msgList);
		// 待标准岗位同步
		IBosPositionService.getInstance().addWaitSyncLogs(beforeData,afterData);
		// 岗位长期计划 数据保存
		if (!posList.isEmpty()) {
			// posList is non-empty whenever afterData is, because every after record is added
			// before the status check.
			final IPositionFutureService positionFutureService = IPositionFutureService.getInstance();
			positionFutureService.saveOrUpdatePostionLog(beforeMap, posList);
		}
	}
}
