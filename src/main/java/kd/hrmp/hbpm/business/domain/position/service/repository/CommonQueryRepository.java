/*
 * Loads data by id for any entity named at call time and creates a new HRBaseServiceHelper on each
 * call. loadDyById returns full objects, and loadColsInfoById returns only the requested columns.
 * The private constructor and holder class allow only one lazily created instance.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CommonQueryRepository {

    private CommonQueryRepository() {
    }

    private static class CommonQueryInstance {
        private static CommonQueryRepository INSTANCE = new CommonQueryRepository();
    }

    public static CommonQueryRepository getInstance() {
        return CommonQueryRepository.CommonQueryInstance.INSTANCE;
    }

    public DynamicObject[] loadDyById(String entityName, Set<Long> idSet) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // A single id-in filter is built, so the result holds only objects whose id is in idSet.
        return hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, idSet)});
    }

    public DynamicObject[] loadColsInfoById(String entityName, Set<String> cols, Set<Long> idSet) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // Column names are joined with commas, so cols {"id","name"} gives the select string
        // "id,name", in the order the set iterates.
        return hrBaseServiceHelper.query(StringUtils.join(cols.toArray(), ","),new QFilter[]{new QFilter("id", QCP.in, idSet)});
    }

}
