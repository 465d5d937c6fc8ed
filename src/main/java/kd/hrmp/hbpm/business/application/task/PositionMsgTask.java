/*
 * Reads the unsent position change messages, puts them in publishing order, fires them as events
 * in batches and saves each batch back marked as sent. Messages are grouped by traceid, and the
 * groups are ordered by their earliest createtime. Inside each group, sortMsgByLevel and
 * addMsgFromHighToLow put parent positions before children for most messages, and put children
 * first for operation id 1030. The batch size comes from HaosMServiceHelper. Any failure is logged
 * and rethrown as a KDException carrying the current trace id.
 */
package kd.hrmp.hbpm.business.application.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.hrmp.hbpm.business.domain.position.models.EventMsgBo;
import kd.hrmp.hbpm.business.domain.position.service.repository.HBPMMsgRepository;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;

/**
 * 岗位变化推送任务(实体)
 *
 */
public class PositionMsgTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(PositionMsgTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			this.publish();
		} catch (Exception e) {
			// Every exception from publish, runtime ones included, ends up here; the user message
			// embeds the trace id so this log entry can be located.
			logger.error("PositionMsgTask_publish_error", e);
			String message = String.format(
					ResManager.loadKDString("当前功能出现消息队列异常，请稍后再试；异常traceId：%1$s。",
							"PositionMsgTask_0", "hrmp-hbpm-business", new Object[0]),
					TraceIdUtil.getCurrentTraceIdString());
			throw new KDException(new ErrorCode("PositionMsgTask_publish_error", message), new Object[0]);
		}
	}

	private void publish() {
		// StandardPositionMsgTask calls the same query with true; this task passes false.
		DynamicObject[] msgArray = HBPMMsgRepository.getInstance().queryToSendMsgs(false);
		if (msgArray == null || msgArray.length == 0) {
			logger.info("msg_publish_no_data");
			return;
		}

		Map<String, List<DynamicObject>> groupMap =
				Arrays.stream(msgArray).collect(Collectors.groupingBy(dy -> dy.getString("traceid")));
		// 最终列表
		List<DynamicObject> sortList = new ArrayList<>();

		// Groups are later ordered by this earliest message, so a group starting at 09:00 is
		// published before one starting at 10:00.
		Map<String, DynamicObject> earliestMap = new HashMap<>();

		// 遍历分组
		groupMap.forEach((key, value) -> {
			// 对每组进行排序，按 createtime 升序
			value.sort((first, second) -> {
				Date time1 = first.getDate("createtime");
				Date time2 = second.getDate("createtime");
				return time1.compareTo(time2);
			});
			// 获取每组最早的对象并放入 Map
			earliestMap.put(key, value.get(0));
		});

		// 再对 Map 按最早对象的 createtime 排序
		List<Map.Entry<String, DynamicObject>> sortedEntries =
				earliestMap.entrySet().stream().sorted(Comparator.comparing(entry -> entry.getValue().getDate("createtime"))).collect(Collectors.toList());

		// 按排序后的分组顺序处理消息
		for (Map.Entry<String, DynamicObject> sortedEntry : sortedEntries) {
			String traceid = sortedEntry.getKey();
			List<DynamicObject> dynamicObjects = groupMap.get(traceid);
			// 顺序操作消息
			List<DynamicObject> disableMsgList = new ArrayList<>(msgArray.length);
			List<DynamicObject> otherMsgList = new ArrayList<>(msgArray.length);
			// 遍历 dynamicObjects，将禁用消息放入 disableMsgList，其余放入 otherMsgList
			dynamicObjects.forEach(msgDy -> {
				// Messages whose change operation id is 1030 go after the rest of the same traceid
				// group, in reverse hierarchy order.
				if (msgDy.getLong("changeoperate.id") == 1030L) {
					disableMsgList.add(msgDy);
				} else {
					otherMsgList.add(msgDy);
				}
			});
			// 先放入其它消息，按层级由高至低排
			sortList.addAll(sortMsgByLevel(otherMsgList, false));
			// 再放入禁用排，按层级由低至高排
			sortList.addAll(sortMsgByLevel(disableMsgList, true));
		}

		Date now = new Date();
		// 每批次最大消息数量
		int size = HaosMServiceHelper.queryEventMsgSizeConfig();
		// 分批
		List<List<DynamicObject>> sortedMsgListList = Lists.partition(sortList, size);
		for (List<DynamicObject> list : sortedMsgListList) {
			List<Map<String, Object>> msgDataMapList = new ArrayList<>(list.size());
			int index = 0;
			for (DynamicObject msg : list) {
				msgDataMapList.add(EventMsgBo.toMsgMap(msg, false));
				msg.set("sendstate", "1");
				msg.set("modifytime", now);
				// index restarts at 0 for every batch, so it records the place inside the batch
				// only.
				msg.set("index", index++);

			}
			Map<String, List<Map<String, Object>>> msgMap = new HashMap<>();
			msgMap.put("data", msgDataMapList);
			logger.info("msg_publish_start_foreach");
			// The event is fired before saveBatch, so the sent state is stored only after
			// triggering succeeds. If a later batch fails, the earlier batches are already saved
			// as sent.
			EventServiceHelper.triggerEventSubscribe("hbpm_positionhr.change",
					SerializationUtils.toJsonString(msgMap));
			HBPMMsgRepository.getInstance().saveBatch(list);
			logger.info("msg_publish_end_foreach");
		}

	}

	/**
	 * Keys the messages by bo.boid and the parent link by bo.parent.id. When two messages share a
	 * boid, the later one replaces the earlier. Example: input C (parent B), A (parent 0), B
	 * (parent A); visiting C pulls in B and then A, giving A, B, C. With lowToHigh the result is
	 * reversed to C, B, A.
	 */
	private List<DynamicObject> sortMsgByLevel(List<DynamicObject> msgList, boolean lowToHigh) {
		// 岗位Id对应的消息
		Map<Long, DynamicObject> posIdToMsgMap = Maps.newHashMapWithExpectedSize(msgList.size());
		Map<Long, Long> posParentBoIdMap = Maps.newHashMapWithExpectedSize(msgList.size());
		for (DynamicObject msg : msgList) {
			DynamicObject pos = msg.getDynamicObject("bo");
			posParentBoIdMap.put(pos.getLong("boid"), pos.getLong("parent.id"));
			posIdToMsgMap.put(pos.getLong("boid"), msg);
		}
		List<DynamicObject> result = Lists.newArrayListWithExpectedSize(msgList.size());
		Set<Long> ids = Sets.newHashSetWithExpectedSize(msgList.size());
		for (DynamicObject msg : msgList) {
			DynamicObject pos = msg.getDynamicObject("bo");
			long posId = pos.getLong("boid");
			this.addMsgFromHighToLow(posId, posParentBoIdMap, posIdToMsgMap, result, ids);
		}

		if (lowToHigh) {
			Collections.reverse(result);
		}
		return result;
	}

	/**
	 *  获取上级岗位消息，并排在前面
	 *
	 * @param posId             当前岗位Id
	 * @param posParentBoIdMap  岗位父级map
	 * @param posIdToMsgMap     岗位Id对应消息map
	 * @param msgList           已排序的消息列表
	 * @param posIds            已处理的岗位Id
	 */
	private void addMsgFromHighToLow(long posId, Map<Long, Long> posParentBoIdMap, Map<Long, DynamicObject> posIdToMsgMap, List<DynamicObject> msgList, Set<Long> posIds) {
		// Each position is handled once, which also stops the recursion when parent links loop
		// back.
		if (posIds.contains(posId)) {
			return;
		}
		posIds.add(posId);
		DynamicObject msg = posIdToMsgMap.get(posId);
		// 当前岗位父级岗位
		Long parent = posParentBoIdMap.get(posId);
		if (null == parent || parent == 0) {
			if (!msgList.contains(msg)) {
				msgList.add(msg);
			}
			return;
		}
		// A parent with no message in this list is not waited for; the child is appended at once.
		DynamicObject parentMsg = posIdToMsgMap.get(parent);
		// 当前岗位父级岗位为空 或者 父级岗位已存在，那么排在队列后面
		if (parentMsg == null || msgList.contains(parentMsg)) {
			if (!msgList.contains(msg)) {
				msgList.add(msg);
			}
			return;
		}
		// 父级岗位不为空 且 不在已排序消息中，那么优先父级岗位入队列，再消息加至后面
		this.addMsgFromHighToLow(parent, posParentBoIdMap, posIdToMsgMap, msgList, posIds);
		if (!msgList.contains(msg)) {
			msgList.add(msg);
		}
	}

}
