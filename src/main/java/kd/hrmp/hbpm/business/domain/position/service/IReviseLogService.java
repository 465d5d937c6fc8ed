/*
 * Declares the service that records a revise log for a revised position version.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailEntity;

public interface IReviseLogService {
    DynamicObject saveReviseLog(ChangeDetailEntity changeDetail);
}
