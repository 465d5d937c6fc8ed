/*
 * Declares the service that stores the change history (record, events and field details) of
 * changed positions.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.List;

import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailEntity;

public interface IChangeDetailService {
    void saveChangeDetail(List<ChangeDetailEntity> changeDetails);
}
