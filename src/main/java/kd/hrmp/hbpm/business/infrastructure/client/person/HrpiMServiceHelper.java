/*
 * Finds which of the given positions currently have someone posted to them. It reads
 * hrpi_empposorgrel rows that are current, not deleted and whose post state class id is 1010.
 */
package kd.hrmp.hbpm.business.infrastructure.client.person;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HrpiMServiceHelper {

    /**
     * 查询已有在岗人员的岗位ID
     */
    public static Set<Long> queryExistUserPosition(List<Long> positionIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        QFilter positionFilter = new QFilter("position", "in", positionIds);
        QFilter currentDataFilter = new QFilter("iscurrentdata", "=", "1");
        QFilter statusFilter = new QFilter("posstatus.poststatecls.id", "=", 1010L);
        QFilter isdeletedFilter = new QFilter("isdeleted", "=", "0");
        // The four filters are passed together, so a row must pass all of them.
        DynamicObject[] empposorgrels = hrBaseServiceHelper.queryOriginalArray(
                "id, position.id", new QFilter[]{positionFilter, currentDataFilter, statusFilter, isdeletedFilter});
        // Collecting into a set means a position held by several people appears once. Positions
        // with no matching row are left out.
        return Arrays.stream(empposorgrels).map(rel -> rel.getLong("position.id")).collect(Collectors.toSet());
    }

}
