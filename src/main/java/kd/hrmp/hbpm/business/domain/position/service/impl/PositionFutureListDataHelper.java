/*
 * Formats list cells for planned position data during the list package-data event. Rows whose id
 * has no entry in failDataMap show effect status '0'. Rows with an entry show effect status '2'
 * and take their fail-reason cell from that entry's errormsg.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 岗位长期计划
 **/
public class PositionFutureListDataHelper {

	public static void packageData(PackageDataEvent evt, Map<Long, DynamicObject> failDataMap) {
		AbstractColumnDesc colDesc = (AbstractColumnDesc) evt.getSource();
		DynamicObject rowData = evt.getRowData();
		// The row id is cast to Long and used directly as the failDataMap key.
		Long rowId = (Long) rowData.get("id");
		DynamicObject fail = failDataMap.get(rowId);
		// 待计划数据
		if (fail == null) {
			if (HRStringUtils.equals("effectstatus", colDesc.getFieldKey())) {
				// The status is passed as a char, not a String. For rows without a failure entry,
				// the failreason cell is left as it is.
				evt.setFormatValue('0');
			}
		} else {
			if (HRStringUtils.equals("effectstatus", colDesc.getFieldKey())) {
				evt.setFormatValue('2');
			}
			if (HRStringUtils.equals("failreason", colDesc.getFieldKey())) {
				evt.setFormatValue(fail.getString("errormsg"));
			}
		}
	}

}
