/*
 * Publishes unsent benchmark position messages, with the same flow as PositionMsgTask but without
 * hierarchy ordering. Messages are grouped by traceid, each group is sorted by createtime, and the
 * groups are ordered by their earliest message. The list is cut into fixed batches of 5000. Each
 * batch is fired on hbpm_stposition.change and then saved back with its sent state, modify time
 * and in-batch index.
 */
package kd.hrmp.hbpm.business.application.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * 岗位变化推送任务(标杆岗位)
 *
 */
public class StandardPositionMsgTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(PositionMsgTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		try {
			this.publish();
		} catch (Exception e) {
			logger.error("StandardPositionMsgTask_publish_error", e);
			String message = String.format(
					ResManager.loadKDString("当前功能出现消息队列异常，请稍后再试；异常traceId：%1$s。",
							"StandardPositionMsgTask_0", "hrmp-hbpm-business", new Object[0]),
					TraceIdUtil.getCurrentTraceIdString());
			throw new KDException(new ErrorCode("msg_publish_error", message), new Object[0]);
		}
	}

	private void publish() {
		// true here, where PositionMsgTask passes false to the same query.
		DynamicObject[] msgArray = HBPMMsgRepository.getInstance().queryToSendMsgs(true);
		if (msgArray == null || msgArray.length == 0) {
			logger.info("msg_publish_no_data");
			return;
		}

		Map<String, List<DynamicObject>> groupMap =
				Arrays.stream(msgArray).collect(Collectors.groupingBy(dy -> dy.getString("traceid")));
		// 最终列表
		List<DynamicObject> sortList = new ArrayList<>();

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
		// 按排序后的分组顺序加入最终列表
		for (Map.Entry<String, DynamicObject> sortedEntry : sortedEntries) {
			String traceid = sortedEntry.getKey();
			List<DynamicObject> dynamicObjects = groupMap.get(traceid);
			// Within a group, messages keep plain createtime order; there is no
			// parent-before-child or 1030 split here.
			sortList.addAll(dynamicObjects);
		}

		Date now = new Date();
		// 分批
		List<List<DynamicObject>> sortedMsgListList = Lists.partition(sortList, 5000);
		for (List<DynamicObject> list : sortedMsgListList) {
			List<Map<String, Object>> msgDataMapList = new ArrayList<>(list.size());
			int index = 0;
			for (DynamicObject msg : list) {
				msgDataMapList.add(EventMsgBo.toMsgMap(msg, true));
				msg.set("sendstate", "1");
				msg.set("modifytime", now);
				msg.set("index", index++);

			}
			Map<String, List<Map<String, Object>>> msgMap = new HashMap<>();
			msgMap.put("data", msgDataMapList);
			logger.info("msg_publish_start_foreach");
			// Triggering comes before saveBatch, so a failure leaves this batch unsaved while
			// earlier batches are already stored as sent.
			EventServiceHelper.triggerEventSubscribe("hbpm_stposition.change",
					SerializationUtils.toJsonString(msgMap));
			HBPMMsgRepository.getInstance().saveBatch(list);
			logger.info("msg_publish_end_foreach");
		}
	}
}
