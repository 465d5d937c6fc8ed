/*
 * Passes timeline (timespan) saves, deletes and queries for a given entity number straight through
 * to TimelineServiceHelper.
 */
package kd.hrmp.hbpm.business.infrastructure.client.timeline;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;

/**
 * @Description: 时间轴服务层，封装时间轴相关的一些操作
 */
public class TimelineService {
    /**
     * @Description: 批量保存时间轴
     * @param entityNumber 表单标识
     * @param saveList 要保存的dy集合
     */
    public static HrApiResponse<TimelineResultInfo> newTimeLineBatchSave(String entityNumber, List<DynamicObject> saveList) {
        // The service is called only when there is something to save. An empty list returns null
        // instead of a response, so callers must check for null.
        if (!CollectionUtils.isEmpty(saveList)) {
            // The list is copied into an array because the helper takes DynamicObject[].
            return TimelineServiceHelper.createTimespans(entityNumber, saveList.toArray(new DynamicObject[0]));
        }
        return null;
    }

    /**
     * @Description: 删除时间轴
     * @param entityNumber 表单标识
     * @param idList 要删除的dy id集合
     */
    public static void deleteTimeLine(String entityNumber, List<Long> idList) {
        // Unlike the save method, this does not check for an empty list, so the id list is handed
        // over unchanged.
        TimelineServiceHelper.deleteTimespans(entityNumber, idList);
    }

    /**
     * 按条件查询时间轴数据
     *
     * @param entityNumber 表单标识
     * @param qfilter 查询条件
     */
    public static List<DynamicObject> queryTimespanByQFilter(String entityNumber, QFilter qfilter) {
        return TimelineServiceHelper.queryTimespanByQFilter(entityNumber, qfilter);
    }
}
