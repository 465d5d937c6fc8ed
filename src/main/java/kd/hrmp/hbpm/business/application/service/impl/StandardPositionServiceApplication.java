/*
 * Builds one change message for each saved standard-position version whose datastatus is "1". Each
 * message pairs that version with the version it was saved from, found through sourcevid and
 * matched by boid. The messages are passed to the change-message service in one call. All messages
 * share one timestamp and the request's traceId.
 */
package kd.hrmp.hbpm.business.application.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.service.IStandardPositionHrServiceApplication;
import kd.hrmp.hbpm.business.domain.position.models.EventMsgBo;
import kd.hrmp.hbpm.business.domain.position.service.IChangeMsgService;
import kd.hrmp.hbpm.business.domain.position.service.impl.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;

public class StandardPositionServiceApplication implements IStandardPositionHrServiceApplication {


    @Override
    public void afterSaveStandarPosition(DynamicObject[] positions) {
        List<Long> ids = Arrays.stream(positions).map(o -> o.getLong("sourcevid"))
                .collect(Collectors.toList());
        DynamicObject[] beforeVersions = PositionQueryRepository.getInstance()
                .queryPositionsById(ids);
        // Before versions are keyed by boid, so two before versions with the same boid make toMap
        // throw.
        Map<Long, DynamicObject> beforeMap = Arrays.stream(beforeVersions).collect(Collectors.
                toMap(dynamicObject -> dynamicObject.getLong("boid"), dynamicObject -> dynamicObject));
        Date now = new Date();
        List<EventMsgBo> msgList = new ArrayList<>();
        String traceId = RequestContext.get().getTraceId();
        for (DynamicObject after : positions) {
            String datastatus = after.getString("datastatus");

            if (HRStringUtils.equals("1", datastatus)) {
                long boid = after.getLong("boid");
                // A boid with no before version gives a null before in its message.
                DynamicObject before = beforeMap.get(boid);
                msgList.add(new EventMsgBo(before, after, now, traceId, true));
            }
        }
        // Every message is passed in one call, even when none qualified and the list is empty.
        IChangeMsgService msg = new ChangeMsgServiceImpl();
        msg.handleChangeMsg(msgList);
    }
}
