/*
 * Declares the service that keeps HR positions in step with platform positions: waiting sync logs,
 * validation against platform positions, add/enable/disable pushes and the per-thread pending
 * sync; getInstance returns the shared implementation.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hbpm.business.domain.position.service.impl.BosPositionServiceImpl;

public interface IBosPositionService {
    static IBosPositionService getInstance() {
        return (IBosPositionService) InstanceGenUtil.getSingletonInstance(BosPositionServiceImpl.class);
    }

    Map<String, List<Long>> addWaitSyncLogs(DynamicObject[] beforePositionDys, DynamicObject[] afterPositionDys);

    List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs);

    void addOrUpdatePositions(List<Long> positionIds);

    void enablePositions(List<Long> positionIds);

    void disablePositions(List<Long> positionIds);

    boolean isDisableSyncPlatformPosition();

    void commonSyncPositions();

    void clear();
}
