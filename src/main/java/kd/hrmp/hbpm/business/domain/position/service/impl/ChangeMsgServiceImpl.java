/*
 * Keeps position change messages in the outbox entity hbpm_position_msgdetail. handleChangeMsg
 * stores one unsent record (sendstate "0") per message, inside the caller's save, and sends
 * nothing. sendMsg and sendStdPosMsg publish every unsent position or standard-position message by
 * running the same task that the scheduler runs; a failure is thrown as that task's KDException,
 * and the messages left unsent are picked up again by the next task run. The class holds no state.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.task.PositionMsgTask;
import kd.hrmp.hbpm.business.application.task.StandardPositionMsgTask;
import kd.hrmp.hbpm.business.domain.position.models.EventMsgBo;
import kd.hrmp.hbpm.business.domain.position.service.IChangeMsgService;
import kd.hrmp.hbpm.business.domain.position.service.repository.HBPMMsgRepository;

public class ChangeMsgServiceImpl implements IChangeMsgService {

    @Override
    public void handleChangeMsg(List<EventMsgBo> msgList) {
        if (msgList == null || msgList.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_position_msgdetail");
        List<DynamicObject> msgDetails = new ArrayList<>(msgList.size());
        for (EventMsgBo msgBo : msgList) {
            DynamicObject before = msgBo.getBefore();
            DynamicObject after = msgBo.getAfter();
            DynamicObject msgDetail = helper.generateEmptyDynamicObject();
            msgDetail.set("bo", after.getLong("boid"));
            msgDetail.set("beforeversion", before == null ? null : before.getLong("id"));
            msgDetail.set("afterversion", after.getLong("id"));
            msgDetail.set("changescene", after.getLong("changescene.id"));
            msgDetail.set("changetype", after.getLong("changetype.id"));
            msgDetail.set("changeoperate", after.getLong("changeoperate.id"));
            // The send tasks group messages by traceid, and a null key would make the grouping fail.
            msgDetail.set("traceid", msgBo.getTraceId() == null ? "" : msgBo.getTraceId());
            msgDetail.set("createtime", msgBo.getCreateTime());
            msgDetail.set("modifytime", msgBo.getCreateTime());
            // The send query selects sendstate != "1", so the state is stored explicitly.
            msgDetail.set("sendstate", "0");
            msgDetail.set("isstandardpos", msgBo.isStandardPos());
            msgDetail.set("index", 0);
            msgDetails.add(msgDetail);
        }
        HBPMMsgRepository.getInstance().saveBatch(msgDetails);
    }

    @Override
    public void sendMsg() {
        new PositionMsgTask().execute(RequestContext.get(), null);
    }

    @Override
    public void sendStdPosMsg() {
        new StandardPositionMsgTask().execute(RequestContext.get(), null);
    }
}
