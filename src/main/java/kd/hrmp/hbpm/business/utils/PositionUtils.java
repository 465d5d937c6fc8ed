/*
 * Utility helpers for position-related forms and services. They get today's date with the time
 * dropped, parse day strings, test arrays for emptiness, retitle an F7 selection list from an
 * entity's field metadata, and wrap results in an HrApiResponse. They also build query filters
 * over versioned history data, which combine the datastatus, iscurrentversion and bsed/bsled
 * fields. The filter builders have no shared state, and each call returns a new QFilter.
 */
package kd.hrmp.hbpm.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class PositionUtils {
    private static final Log logger = LogFactory.getLog(PositionUtils.class);

    /**
     * Formats the current instant as a yyyy-MM-dd string and parses it back, so the result carries
     * only today's day with no time of day. A parse failure is logged and rethrown as a
     * KDException.
     */
    public static Date getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
            throw new KDException(new ErrorCode("getCurrentDate", e.getMessage()), new Object[0]);
        }
    }

    /**
     * 字符串转Date
     */
    public static Date formatDate(String date) {
        // Null or empty input gives null rather than an exception, so callers must handle a null
        // Date.
        if (HRStringUtils.isEmpty(date)) {
            return null;
        }
        try {
            return HRDateTimeUtils.parseDate(date, "yyyy-MM-dd");
        } catch (ParseException e) {
            logger.error(e);
            throw new KDException(new ErrorCode("formatDate date", e.getMessage()), new Object[0]);
        }
    }

    public static <T> Boolean isArrayEmpty(T[] values){
        // A null array and a zero-length array both count as empty and give TRUE.
        if(Objects.isNull(values)||values.length == 0){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Sets the F7 list caption to the display name of the triggering field in the pageNum entity.
     * keys must wrap each field name in commas, e.g. ",org,job,", because a field matches only as
     * ",org,". Any missing input, unmatched field or unknown entity leaves the caption unchanged.
     */
    public static void reNameF7Capture(String pageNum, String keys, BeforeF7SelectEvent evt) {
        if (HRStringUtils.isEmpty(pageNum) || HRStringUtils.isEmpty(keys)) {
            return;
        }
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.isEmpty(fieldKey) || !keys.contains("," + fieldKey + ",")) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(',').append(fieldKey).append(',');
        if (!keys.contains(sb.toString())) {
            return;
        }

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(pageNum);
        if (Objects.isNull(dataEntityType)) {
            return;
        }
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // The event's show parameter is cast to ListShowParameter, so this path assumes a
        // list-style F7.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        IDataEntityProperty iDataEntityProperty = allFields.get(fieldKey);
        if (iDataEntityProperty != null) {
            showParameter.setCaption(iDataEntityProperty.getDisplayName().getLocaleValue());
        }
    }

    public static HrApiResponse buildHrApiResponse(String code, String errMsg, Object data) {
        HrApiResponse result = new HrApiResponse();
        result.setCode(code);
        result.setErrorMessage(errMsg);
        // Success is derived only from the error message, not from code: ("200", null, data) gives
        // success true, and any non-empty message gives false.
        result.setSuccess(HRStringUtils.isEmpty(errMsg));
        result.setData(data);
        return result;
    }

    /**
     * 获取生效日期当天历史的过滤条件
     */
    public static QFilter getHisFilter(Date date) {
        // Returns null for a null date, so callers must not pass the result straight into a query
        // without checking it. The filter matches non-current versions in effecting or
        // to-be-effective status whose bsed..bsled range contains the day. Both bounds are
        // inclusive and compared against the truncated date, so a version ending on that day still
        // matches.
        if (Objects.nonNull(date)) {
            QFilter filter = new QFilter("datastatus", "in", new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
            filter.and(new QFilter("iscurrentversion", "=", "0"));
            filter.and(new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date)));
            filter.and(new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date)));
            return filter;
        }
        return null;
    }

    /**
     * Current versions in either effecting or to-be-effective status.
     */
    public static QFilter commentCurrentFilter() {
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter datastatusFilter = dataStatusCommonFilter();
        iscurrentVersionFilter.and(datastatusFilter);
        return iscurrentVersionFilter;
    }

    /**
     * Same as commentCurrentFilter but only effecting status, so records that take effect later
     * are excluded.
     */
    public static QFilter commentCurrentFilterNotFuture() {
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus());
        iscurrentVersionFilter.and(dataStatusFilter);
        return iscurrentVersionFilter;
    }

    public static QFilter dataStatusCommonFilter() {
        // A new instance each call, so a caller chaining and() onto one result does not alter
        // another caller's filter.
        return new QFilter("datastatus", "in", new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
    }

    /**
     * Non-current (historical) versions limited to the same two statuses.
     */
    public static QFilter commentHisFilter() {
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter datastatusFilter = dataStatusCommonFilter();
        iscurrentVersionFilter.and(datastatusFilter);
        return iscurrentVersionFilter;
    }

}
