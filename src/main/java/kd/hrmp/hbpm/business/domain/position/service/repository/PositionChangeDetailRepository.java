/*
 * Reads position change data at three levels: hbpm_chgrecord rows by position, one
 * hbpm_chgrecordevt event by id, and hbpm_chgrecorddetail rows by id. Each method selects a fixed
 * column list, so properties outside that list are not loaded on the returned objects.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变动数据
 *
 *
 */
public class PositionChangeDetailRepository {
    private PositionChangeDetailRepository() {
    }

    private static class PositionChangeDetailRepositoryInstance {
        private static PositionChangeDetailRepository INSTANCE = new PositionChangeDetailRepository();
    }

    public static PositionChangeDetailRepository getInstance() {
        return PositionChangeDetailRepository.PositionChangeDetailRepositoryInstance.INSTANCE;
    }

    /**
     * 获取基础信息
     */
    public DynamicObject[] getBaseInfoByPositionIds(List<Long> positionIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_chgrecord");
        // Matches on the position field rather than id, so one position can yield several change
        // records.
        QFilter positionFilter = new QFilter("position", QCP.in, positionIds);
        String selectProps = "id,position";
        return serviceHelper.query(selectProps, new QFilter[]{positionFilter});
    }

    /**
     * 获取事件信息
     */
    public DynamicObject getEventInfoByEntryId(Object entryId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_chgrecordevt");
        QFilter idFilter = new QFilter("id", QCP.equals, entryId);
        String selectProps = "id,targetposition,hisposition,changedate";
        // entryId is typed Object and goes into the equals filter unchanged. queryOne yields a
        // single object.
        return serviceHelper.queryOne(selectProps, idFilter);
    }

    /**
     * 获取变动详情
     */
    public DynamicObject[] getDetailInfoByIds(List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_chgrecorddetail");
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        // Each detail row carries a property key with its before and after values, plus the change
        // operation, property type and basedatapropcode.
        String selectProps = "id,changentity,propkey,beforevalue,aftervalue,changeoperate,proptype,basedatapropcode";
        return serviceHelper.query(selectProps, new QFilter[]{idFilter});
    }
}
