/*
 * Saves and reads haos_orgchgeffectlog logs through one shared helper, with filters that reach
 * into their position_entryentity entry rows. A caller can take an object from
 * generateEmptyDynamicObject, fill it and pass it to saveOrUpdate. queryFutureLogs selects logs
 * whose entries have status "0" or "2" and a p_bsed that is already due.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PositionFutureLogRepository {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgchgeffectlog");

    public PositionFutureLogRepository() {
    }

    public static PositionFutureLogRepository getInstance() {
        return PositionFutureLogRepostioryInstance.INSTANCE;
    }

    private static class PositionFutureLogRepostioryInstance {
        private static PositionFutureLogRepository INSTANCE = new PositionFutureLogRepository();
    }

    public void saveOrUpdate(DynamicObject[] logs) {
        serviceHelper.save(logs);
    }

    /**
     * 根据版本BO标识 批量查询日志数据
     * @param afterversionIds afterversionIds
     * @return 岗位的未来组织日志数据
     */
    public DynamicObject[] queryByAfterversion(Collection<Long> afterversionIds) {
        // The condition is on an entry field, so a log is selected through its entry rows'
        // p_entryafterversion, and the whole log is loaded.
        return serviceHelper.loadDynamicObjectArray(
                new QFilter("position_entryentity.p_entryafterversion", QCP.in, afterversionIds).toArray());
    }

    /**
     * 根据版本BO标识 批量查询日志数据
     * @param afterversionIds afterversionIds
     * @return 岗位的未来组织日志数据
     */
    public DynamicObject[] queryByEntryafterversion(Collection<Long> afterversionIds) {

        // Builds the same filter as queryByAfterversion, so both methods return the same logs for
        // the same ids.
        return serviceHelper.loadDynamicObjectArray(
                new QFilter("position_entryentity.p_entryafterversion", QCP.in, afterversionIds).toArray());
    }

    public DynamicObject generateEmptyDynamicObject() {
        // Returns a helper-created object of this entity for callers to fill before saveOrUpdate.
        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * 查询所有待生效的数据
     *
     * @return all futurelogs
     */
    public DynamicObject[] queryFutureLogs() {
        QFilter qFilter = new QFilter("position_entryentity.p_entrydatastatus", QCP.in, new String[]{"0", "2"});
        // new Date() is taken at call time, so an entry dated one hour ago qualifies now. An entry
        // dated tomorrow waits for a call made on or after that moment.
        qFilter.and(new QFilter("position_entryentity.p_bsed", QCP.less_than_or_equals, new Date()));
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }
}
