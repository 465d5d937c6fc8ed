/*
 * Reads change reference data. Change type, change operation and change scene are each fetched by
 * id through queryDataById, which receives a fixed entity name. queryAllChangeScene loads every
 * change scene. A helper is created on each call.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位变动事件相关查询
 *
 *
 */
public class PositionChangeEventQueryRepository {

    private PositionChangeEventQueryRepository() {
    }

    private static class PositionQueryInstance {
        private static PositionChangeEventQueryRepository INSTANCE = new PositionChangeEventQueryRepository();
    }

    public static PositionChangeEventQueryRepository getInstance() {
        return PositionQueryInstance.INSTANCE;
    }

    public DynamicObject queryChangeType(Long id) {
        // The Long id is unboxed into queryDataById's long parameter, so a null id throws
        // NullPointerException.
        return queryDataById("hbpm_changetype", id);
    }

    public DynamicObject queryChangeOperation(Long id) {
        return queryDataById("hbpm_changeoperate", id);
    }

    public DynamicObject queryChangeScene(Long id) {
        return queryDataById("hbpm_changescene", id);
    }

    /**
     * 查询所有变动场景
     * @return 变动场景列表
     */
    public DynamicObject[] queryAllChangeScene() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_changescene");
        // The constant condition 1 = 1 matches every row, so all change scenes are loaded as full
        // objects.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("1", "=", 1)});
    }

    private DynamicObject queryDataById(String entityNumber, long id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        return serviceHelper.queryOne(id);
    }

}
