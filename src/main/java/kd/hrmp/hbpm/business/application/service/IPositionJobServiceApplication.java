/*
 * Declares the position-job application service, which gives, per position, the job and its
 * grade and level history effective on a date.
 */
package kd.hrmp.hbpm.business.application.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IPositionJobServiceApplication {
    Map<Long, Map<String, Object>> queryPositionRefJobHisInfo(List<Long> positionBoIds, Date effectDate);
}
