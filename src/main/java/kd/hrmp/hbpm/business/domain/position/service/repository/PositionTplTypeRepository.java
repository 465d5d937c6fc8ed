/*
 * Queries hbpm_positiontpltype through a shared HRBaseServiceHelper and returns either DataSet
 * results or DynamicObject arrays. The single instance comes from the holder class on the first
 * getInstance call.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 
 * 岗位模型类型 库操作
 * hbpm_positiontpltype
 */
public class PositionTplTypeRepository {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positiontpltype");

    public static PositionTplTypeRepository getInstance() {
        return PosttplTypeRepostioryInstance.INSTANCE;
    }

    public DataSet queryAllIdNameByNumberAsc() {
        return serviceHelper.queryDataSet("PosttplTypeRepostiory.queryAllIdNameByNumberAsc",
                "id,name", "number asc");
    }

    public DataSet queryOneIndexByIndexDesc() {
        QFilter qFilter = new QFilter("index", ">", 0);
        QFilter[] qFilters = { qFilter };
        // Returns at most one row, the largest index above 0, because rows are sorted by index
        // descending and limited to 1. If no index is above 0, the DataSet is empty.
        return serviceHelper.queryDataSet("PosttplTypeRepostiory.queryAllIdNameByNumberAsc",
                "index",
                qFilters,
                "index desc",
                1);
    }

    public DynamicObject[] getAllDyn(String selectFields) {
        // 该过滤条件为所有
        QFilter alwaysEqualsFilter = new QFilter("1", "=", 1);
        return serviceHelper.query(selectFields, new QFilter[]{alwaysEqualsFilter});
    }

    private static class PosttplTypeRepostioryInstance {
        private static PositionTplTypeRepository INSTANCE = new PositionTplTypeRepository();
    }
}
