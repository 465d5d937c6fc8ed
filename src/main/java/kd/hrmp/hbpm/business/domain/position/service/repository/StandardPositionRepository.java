/*
 * Reads and saves standard positions in hbpm_stposition and creates a new HRBaseServiceHelper on
 * each call. Both queries return only rows whose iscurrentversion and isstandardpos both equal
 * "1".
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>
 * 岗位管理-岗位中心标准岗位仓库（hbpm_stposition）
 */
public class StandardPositionRepository {

    private static class StandardPositionRepositoryInstance {
        private static StandardPositionRepository INSTANCE = new StandardPositionRepository();
    }

    /**
     * 内部类获取单例对象
     * @return  仓库单例对象
     */
    public static StandardPositionRepository getInstance() {
        return StandardPositionRepositoryInstance.INSTANCE;
    }


    public DynamicObject[] queryAllStandardPosition(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter stdQFilter = new QFilter("isstandardpos", "=", "1");
        // Matches on id and returns only the listed fields, such as position type, job, and the
        // job level and grade bounds.
        return serviceHelper.query("id,number,name,positiontype,jobscm,job,lowjoblevel,highjoblevel,lowjobgrade,highjobgrade", new QFilter[]{idFilter, isCurrentFilter, stdQFilter});
    }

    public DynamicObject[] queryCurrentBoStdPositionByBoId(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter boidFilter = new QFilter("boid", "in", ids);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
        // Matches on boid rather than id and loads whole objects. The isstandardpos condition is
        // joined to the boid filter with and, which has the same effect as passing it as a
        // separate filter.
        boidFilter.and(new QFilter("isstandardpos", "=", "1"));
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boidFilter, isCurrentFilter});
    }

    public void save(DynamicObject[] datas) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");
        // Saves the given objects to hbpm_stposition without checking their version or standard
        // flag here.
        serviceHelper.save(datas);
    }
}
