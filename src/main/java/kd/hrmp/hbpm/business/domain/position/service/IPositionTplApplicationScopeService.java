/*
 * Declares the service that works out which position templates apply to an administrative
 * organization, from the template scope tables.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.List;

public interface IPositionTplApplicationScopeService {
    List<Long> queryApplicationScope(Long adminorgId, String longStructNumber);

    List<Long> getSubOrgId(Long orgId);

    boolean contansApplicationScope(Long positionTplId, Long adminorgId, String longStructNumber);
}
