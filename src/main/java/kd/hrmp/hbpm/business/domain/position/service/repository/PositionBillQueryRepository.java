/*
 * Looks up hbpm_positionhr positions by number and hbss_workplace rows by country and city.
 * queryPositionByNumbers groups the rows from queryPositionDataByNumbers, which keeps only
 * non-deleted current versions in chosen data statuses. Each method builds its own helper, and the
 * singleton holds no state.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 岗位搜索接口
 *
 *
 */
public class PositionBillQueryRepository {

    private PositionBillQueryRepository() {
    }

    private static class PositionBillQueryInstance {
        private static PositionBillQueryRepository INSTANCE = new PositionBillQueryRepository();
    }

    public static PositionBillQueryRepository getInstance() {
        return PositionBillQueryInstance.INSTANCE;
    }

    /**
     * 根据岗位编号查询岗位
     */
    public Map<String, List<DynamicObject>> queryPositionByNumbers(List<String> numbers) {

        DynamicObject[] positions = this.queryPositionDataByNumbers(numbers);
        if (!PositionUtils.isArrayEmpty(positions)) {
            // groupingBy keeps every matching row, so a number matched by two rows maps to a
            // two-element list. Numbers with no match get no key.
            return Arrays.stream(positions).collect(Collectors.groupingBy(position -> position.getString("number")));
        }
        // When PositionUtils.isArrayEmpty reports no rows, a new empty mutable map is returned
        // rather than null.
        return new HashMap<>();
    }

    /**
     * 查询岗位
     */
    public DynamicObject[] queryPositionDataByNumbers(List<String> numbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter qFilter = new QFilter("number", QCP.in, numbers);
        QFilter isdeletedFilter = new QFilter("isdeleted", QCP.not_equals, "1");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // Keeps the EFFECTING and TO_BE_EFFECT statuses from HisModelDataStatusEnum plus a
        // single-space value. Rows in any other status are dropped.
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.in, new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus(), " "});
        // Only these columns are loaded, so reading other properties from the returned objects
        // finds nothing.
        return serviceHelper.query("id,number,name, boid, bsed, datastatus,isstandardpos", new QFilter[]{qFilter, dataStatusFilter, currentVersionFilter, isdeletedFilter});
    }

    /**
     * 查询国家城市相关数据
     */
    public DynamicObject queryWorkPlace(Long countryId, Long cityId) {
        DynamicObject workPlace = null;
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workplace");
        QFilter countryFilter = new QFilter("country", QCP.equals, countryId);
        QFilter cityFilter = new QFilter("city", QCP.equals, cityId);
        // The first query fetches only ids, used to count how many work places match the pair.
        DynamicObject[] workPlaces = serviceHelper.queryOriginalArray("id", new QFilter[]{countryFilter, cityFilter});
        // A work place is returned only when exactly one matches. Zero or several matches give
        // null.
        if (workPlaces != null && workPlaces.length == 1) {
            String selectProperties = "id,country,city";
            QFilter idFilter = new QFilter("id", QCP.equals, workPlaces[0].getLong("id"));
            // The second query reloads that single id with its country and city columns.
            workPlace = serviceHelper.queryOne(selectProperties, new QFilter[]{idFilter});
        }
        return workPlace;
    }
}
