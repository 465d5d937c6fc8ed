/*
 * Reads hbpm_reviselog records and their entry rows through a lazily created single instance. Each
 * call builds its own HRBaseServiceHelper.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviseLogRepository {

    private static class ReviseLogRepositoryInstance {
        private static ReviseLogRepository INSTANCE = new ReviseLogRepository();
    }

    public static ReviseLogRepository getInstance() {
        return ReviseLogRepositoryInstance.INSTANCE;
    }

    /**
     * 根据id查询订正记录
     * @param reviseLogId
     * @return
     */
    public DynamicObject queryById(Long reviseLogId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reviselog");
        QFilter idFilter = new QFilter("id", "=", reviseLogId);
        // queryOne returns one object for the id. The entryentity fields give each revised field's
        // name with its before and after values, alongside creator and createtime.
        return serviceHelper.queryOne(
            "id,positionbo,entryentity.revisefieldname,entryentity.revisebefore,entryentity.reviseafter,creator,createtime",
            new QFilter[] { idFilter });
    }

    public DynamicObject[] queryByIds(List<Long> reviseLogIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reviselog");
        QFilter idFilter = new QFilter("id", "in", reviseLogIds);
        // Selects the same entry fields as queryById, but for many ids and without creator or
        // createtime.
        return serviceHelper.query("id,positionbo,entryentity.revisefieldname,entryentity.revisebefore,entryentity.reviseafter",
                new QFilter[] { idFilter });
    }
}
