/*
 * Queries haos_positionlogentry through one shared helper. Entries are found by after-version, or
 * by bo together with a fixed change operation and entry status, or by entry status with an
 * optional after-version condition. Only queryPostionEntryByAfterVersionId loads full objects. The
 * other methods fetch selected columns.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 未来组织日志（操作）资源库
 *
 *
 */
public class PositionFutureLogEntryRepository {

    /**
     * Created when the class loads and shared by every method and instance.
     */
    private static final HRBaseServiceHelper serviceHelper =new HRBaseServiceHelper("haos_positionlogentry");

    public PositionFutureLogEntryRepository(){}

    public static PositionFutureLogEntryRepository getInstance() {
        return PositionFutureLogEntryRepostioryInstance.INSTANCE;
    }

    private static class PositionFutureLogEntryRepostioryInstance {
        private static PositionFutureLogEntryRepository INSTANCE = new PositionFutureLogEntryRepository();
    }

    /**
     * 根据版本BO标识，批量查询操作明细
     * @param entryafterversionIds 版本bo
     * @return 操作明细
     */
    public DynamicObject[] queryPostionEntryByAfterVersionId(Collection<Long> entryafterversionIds) {
        // toArray wraps the single in-filter into the array form the helper takes.
        return serviceHelper.loadDynamicObjectArray(
                new QFilter("entryafterversion", QCP.in, entryafterversionIds).toArray());
    }

    /**
     * 根据源版本BO，查询出新增的岗位BO
     *
     * @param boids boids
     * @return dyn
     */
    public DynamicObject[] queryNewAddPostionByAfterVersionId(Collection<Long> boids) {
        QFilter qFilter = new QFilter("bo", QCP.in, boids);
        // 新增
        qFilter.and(new QFilter("changescene.changeoperate.id", QCP.equals, 1010L));
        // Adds a condition that entrydatastatus equals "0", alongside the bo filter and the change
        // operation id 1010 condition.
        qFilter.and(new QFilter("entrydatastatus", QCP.equals, "0"));
        // 查找boid
        return serviceHelper.queryOriginalArray("bo.id", qFilter.toArray());
    }

    /**
     * 查询失败数据
     *
     * @param entryafterversionIds 过滤条件
     * @return 失败数据
     */
    public DynamicObject[] queryFailData(Collection<Long> entryafterversionIds) {
        QFilter qFilter = new QFilter("entrydatastatus", QCP.equals, "2");
        // When CollectionUtils.isEmpty reports entryafterversionIds empty, no after-version condition
        // is added, so every entry with status "2" is returned.
        if (!CollectionUtils.isEmpty(entryafterversionIds)) {
            qFilter.and(new QFilter("entryafterversion", QCP.in, entryafterversionIds));
        }
        // Only the after-version id and the error message are fetched for each entry.
        return serviceHelper.queryOriginalArray("entryafterversion.id,errormsg", qFilter.toArray());
    }
}
