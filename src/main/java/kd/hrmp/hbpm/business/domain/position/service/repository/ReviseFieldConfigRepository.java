/*
 * Reads hbpm_revisefieldconfig through a lazily created single instance.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviseFieldConfigRepository {

    private static class ReviseFieldConfigRepositoryInstance {
        private static ReviseFieldConfigRepository INSTANCE = new ReviseFieldConfigRepository();
    }

    public static ReviseFieldConfigRepository getInstance() {
        return ReviseFieldConfigRepositoryInstance.INSTANCE;
    }

    /**
     * 查询所有可以订正的字段
     * @return
     */
    public DynamicObject[] queryAllField(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_revisefieldconfig");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Returns only records with enable "1", sorted by index ascending, so callers get the
        // enabled fields in their configured order.
        return serviceHelper.query("id,number,enable,index", new QFilter[] { enableFilter }, "index asc");
    }
}
