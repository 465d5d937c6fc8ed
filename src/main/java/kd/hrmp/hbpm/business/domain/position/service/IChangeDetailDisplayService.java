/*
 * Declares the service that turns stored change-detail rows into display objects with readable
 * before and after values.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailBo;

public interface IChangeDetailDisplayService {
    List<ChangeDetailBo> buildChangeDetail(List<DynamicObject> detailInfos);
}
