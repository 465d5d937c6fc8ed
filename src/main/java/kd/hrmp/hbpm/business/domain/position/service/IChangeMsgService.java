/*
 * Declares the position change-message service: handleChangeMsg stores messages in the outbox
 * (hbpm_position_msgdetail), sendMsg and sendStdPosMsg publish the unsent position and
 * standard-position messages.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.List;

import kd.hrmp.hbpm.business.domain.position.models.EventMsgBo;

public interface IChangeMsgService {
    void handleChangeMsg(List<EventMsgBo> msgList);

    void sendMsg();

    void sendStdPosMsg();
}
