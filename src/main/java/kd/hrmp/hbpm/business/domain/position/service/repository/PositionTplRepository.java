/*
 * Reads and updates position template records of the hbpm_positiontpl entity through one shared
 * HRBaseServiceHelper. Callers get the single instance from getInstance and then query by id list,
 * by organization or by the enable and status flags, or write loaded objects back with update. The
 * queries differ mainly in what they return: some select a named field list, while
 * loadDynamicObjectArray returns whole objects. getTplAllFields reads the entity's field names
 * from metadata, which a caller can use to pick fields for queryPositionTplPosFieldById.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>
 * 岗位管理-岗位模型数据库访问
 */
public class PositionTplRepository {

    /**
     * Shared by every method, so all reads and the update go to hbpm_positiontpl.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positiontpl");

    /**
     * 内部类单例模式获取指定岗位模型库操作类
     * @return  返回封装好的岗位库访问对象
     */
    public static PositionTplRepository getInstance() {
        return PositionTplRepositoryInstance.INSTANCE;
    }

    /**
     * INSTANCE is created when this holder class is first initialized, which happens on the first
     * getInstance call, so the single instance is built lazily without locking.
     */
    private static class PositionTplRepositoryInstance {
        private static PositionTplRepository INSTANCE = new PositionTplRepository();
    }

    /**
     * 根据岗位模型id查询岗位模型名称
     * @param ids 岗位模型id
     * @return  岗位模型动态实体集合
     */
    public DynamicObject[] queryPositionTplNameById(List<Long> ids) {
        //根据id查询
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query("name", new QFilter[]{idFilter});
    }

    /**
     * 根据岗位模型id查询参数岗位模型字段及默认字段
     * @param ids 岗位模型id
     * @return  岗位模型动态实体集合
     */
    public DynamicObject[] queryPositionTplPosFieldById(List<Long> ids, Set<String> fields) {
        //拼接查询字段
        Set<String> queryFieldList = new HashSet<>(Arrays.asList("id", "name", "number", "enable", "status"));
        // The HashSet drops duplicates. Passing {"name","org"} yields six distinct fields: id,
        // name, number, enable, status and org. The joined order follows the set and is not fixed.
        queryFieldList.addAll(fields);
        String queryFields = Joiner.on(",").join(queryFieldList);
        //根据id查询
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query(queryFields, new QFilter[]{idFilter});
    }

    /**
     * 根据岗位模型Id查出启用且状态为可用的岗位模型
     * @param tplIds 岗位模型Id集合
     * @return  岗位模型动态实体集合
     */
    public DynamicObject[] queryPositionTplByIds(List<Long> tplIds) {
        //根据id，状态为可用，启用查询
        QFilter idFilter = new QFilter("id", "in", tplIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // All three filters must match: the id is in the list, enable equals "1" and status equals
        // "C". Ids that fail either flag are absent, so the array can be shorter than tplIds.
        return serviceHelper.query("id,enable,org,ablemodifyfield,fieldrange,enable", new QFilter[]{idFilter, enableFilter, statusFilter});
    }

    /**
     * 根据岗位模型Id查出未启用的岗位模型
     * @param tplIds 岗位模型Id集合
     * @return  岗位模型动态实体集合
     */
    public DynamicObject[] queryDisablePositionTplByIds(Object[] tplIds) {
        //根据id，未启用查询
        QFilter idFilter = new QFilter("id", "in", tplIds);
        QFilter enableFilter = new QFilter("enable", "=", "0");
        // There is no status filter here, so every listed template with enable "0" is returned
        // whatever its status.
        return serviceHelper.query("id,enable,org,ablemodifyfield,fieldrange,enable", new QFilter[]{idFilter, enableFilter});
    }

    public void update(DynamicObject[] tpls) {
        serviceHelper.update(tpls);
    }

    public Set<String> getTplAllFields() {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("hbpm_positiontpl");
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        // Looks up the main entity by its own name in the map of all entities and returns only
        // that entity's field keys.
        return entityTypeMap.get("hbpm_positiontpl").getFields().keySet();
    }

    public DynamicObject[] queryPositionTplOrgId(long orgId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        // Loads whole objects for every template whose org equals orgId, with no enable or status
        // filter.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] queryBUByIds(List<Long> idList) {
        return serviceHelper.queryOriginalArray("id, org.id", new QFilter[]{new QFilter("id", "in", idList)});
    }

    public DynamicObject[] queryByIds(List<Long> idList) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", idList)});
    }
}
