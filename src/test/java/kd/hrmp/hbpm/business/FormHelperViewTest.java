/*
 * Tests position helpers that work on a FormView or return query filters, with formhelper.json
 * loaded again before each test. The tests cover opening position view pages,
 * PositionReviseService feeding version rows and events to a custom control, change types and
 * latest-version checks, list columns, F7 captions, and PositionUtils date parsing, API responses
 * and history filters. day() is shared with the model test, so both build dates the same way.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.*;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.impl.*;
import kd.hrmp.hbpm.business.utils.*;
import kd.hrmp.hbpm.common.util.LocalDateRange;
import standin.*;

/** Form helpers driven on a view stand-in. */
class FormHelperViewTest {
    /**
     * Parses a yyyy-MM-dd text to midnight in the JVM default time zone. Any other format throws
     * ParseException.
     */
    static Date day(String d) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(d);
    }

    @BeforeEach
    void setUp() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/formhelper.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    @Test
    void openPositionViewPageDecidesHistoryDate() throws Exception {
        FormView view = new FormView("hbpm_positionhr");
        // historyDate is given as null, and src should be passed through to the opened form
        // unchanged.
        Map<String, Object> params = new HashMap<>();
        params.put("historyDate", null);
        params.put("src", "list");
        IPositionHrServiceApplication app = IPositionHrServiceApplication.getInstance();
        // Three opens are made, but id 999 does not exist: it adds an error notification instead
        // of a form, so only two forms are shown.
        app.openPositionViewPage(view, 5001L, day("2021-03-01"), params);
        app.openPositionViewPage(view, 5002L, day("2023-01-01"), null);
        app.openPositionViewPage(view, 999L, null, null);
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(2, shown.size());
        FormShowParameter p = shown.get(0);
        assertEquals("hbpm_positionhr", p.getFormId());
        assertEquals(5001L, p.getPkId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertTrue(p.isHasRight());
        // The requested date 2021-03-01 falls in version 5001, which began on 2020-01-01, so the
        // page opens at that start date.
        assertEquals(day("2020-01-01"), p.getCustomParam("historyDate"));
        assertEquals("list", p.getCustomParam("src"));
        // For 5002 with no params, the requested date is passed on as given.
        assertEquals(day("2023-01-01"), shown.get(1).getCustomParam("historyDate"));
        assertEquals(Collections.singletonList("数据已被删除，请刷新页面。"), view.getErrorNotifications());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(CustomControl c) {
        return (Map<String, Object>) c.getData();
    }

    @Test
    @SuppressWarnings("unchecked")
    void reviseServicePushesVersionsToCustomControl() {
        PositionReviseService service = new PositionReviseService(true);
        // Both versions of position 1001 are returned, newest first.
        DynamicObject[] his = service.getHisVersions(1001L);
        assertEquals(Arrays.asList("5002", "5001"), Arrays.stream(his).map(d -> d.getString("id")).collect(Collectors.toList()));
        FormView view = new FormView("hbpm_positionrevise");
        CustomControl control = new CustomControl();
        control.setKey("customcontrolap");
        view.addControl(control);
        // The init event sends one row per version. The selected id 5001 gets isselect 1, an open
        // end date shows 至今, and dates are formatted yyyy-MM-dd.
        service.customControlInitData(his, "5001", view);
        Map<String, Object> envelope = data(control);
        assertEquals("init", envelope.get("eventName"));
        assertEquals("200", envelope.get("code"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) envelope.get("data");
        assertEquals("至今", rows.get(0).get("bsled"));
        assertEquals(0, rows.get(0).get("isselect"));
        assertEquals("2021-12-31", rows.get(1).get("bsled"));
        assertEquals("2020-01-01", rows.get(1).get("bsed"));
        assertEquals(1, rows.get(1).get("isselect"));
        // configured order (index), disabled and unknown fields dropped
        assertEquals("岗位名称=总经理,所属行政组织=二部,使用状态=禁用,设立日期=null", fields(rows.get(0).get("filedData")));
        assertEquals("岗位名称=经理,所属行政组织=新组织,使用状态=可用,设立日期=2020-01-01", fields(rows.get(1).get("filedData")));

        // An empty version id gives canselect false; a real id gives true. Both are sent as a
        // changeselect event.
        service.customControlChangeSelect("", view);
        assertEquals(Boolean.FALSE, ((Map<String, Object>) data(control).get("data")).get("canselect"));
        assertEquals("changeselect", data(control).get("eventName"));
        service.customControlChangeSelect("5001", view);
        assertEquals(Boolean.TRUE, ((Map<String, Object>) data(control).get("data")).get("canselect"));

        // Updating with version 5002 sends an updateversioninfo event marked as an update, with
        // the row selected and its open end shown as 至今.
        service.customControlUpdateVersion(service.getHisVersionById("5002"), false, view);
        Map<String, Object> updated = (Map<String, Object>) data(control).get("data");
        assertEquals("updateversioninfo", data(control).get("eventName"));
        assertEquals("update", updated.get("versiontype"));
        assertEquals(1, updated.get("isselect"));
        assertEquals("至今", updated.get("bsled"));

        // The detail page opens inside the revise_info container in view status, keyed by the
        // version id as a string.
        service.openDetailRevise("5001", view);
        FormShowParameter p = view.getShownForms().get(0);
        assertEquals("hbpm_positiondetailrevise", p.getFormId());
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("revise_info", p.getOpenStyle().getTargetKey());
        assertEquals("5001", p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
    }

    @SuppressWarnings("unchecked")
    static String fields(Object rows) {
        return ((List<Map<String, Object>>) rows).stream().map(m -> m.get("fieldkey") + "=" + m.get("fieldvalue")).collect(Collectors.joining(","));
    }

    @Test
    void changeTypeAndLatestVersion() throws Exception {
        PositionReviseService service = new PositionReviseService(false);
        DynamicObject v = Store.find("hbpm_positionhr", 5001L);
        v.set("changedescription", "x");
        // A change to changedescription alone gives no change type. Setting firstbsed adds type
        // "2", and changing name adds "3".
        assertEquals(Collections.emptySet(), service.getChangeType(v));
        v.set("firstbsed", day("2020-01-01"));
        assertEquals(Collections.singleton("2"), service.getChangeType(v));
        v.set("name", "改");
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), service.getChangeType(v));
        assertFalse(service.isLatestVersion(v));
        assertTrue(service.isLatestVersion(Store.find("hbpm_positionhr", 5002L)));
    }

    @Test
    void listColumnsOneContainerBelowList() {
        // The list columns of hbpm_positionhr come back in display order, while
        // hbpm_revisefieldconfig yields none.
        assertEquals(Arrays.asList("number", "name", "adminorg", "parent", "positiontype", "job", "isleader", "enable", "bsed"),
                PosAndStdPosCommonService.getListColumnByEntityId("hbpm_positionhr").stream().map(c -> c.getKey()).collect(Collectors.toList()));
        assertTrue(PosAndStdPosCommonService.getListColumnByEntityId("hbpm_revisefieldconfig").isEmpty());
    }

    @Test
    void reNameF7CaptureNeedsCommaWrappedKey() {
        ListShowParameter list = new ListShowParameter();
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(MetadataServiceHelper.getDataEntityType("hbpm_positionhr").getProperty("job"), list);
        // The key list must start and end with commas. "job,adminorg" finds no match and sets no
        // caption, while ",adminorg,job," sets the caption to the job field's name.
        PositionUtils.reNameF7Capture("hbpm_positionhr", "job,adminorg", evt);
        assertNull(list.getCaption());
        PositionUtils.reNameF7Capture("hbpm_positionhr", ",adminorg,job,", evt);
        assertEquals("职位", list.getCaption());
    }

    @Test
    void datesResponsesAndHistoryFilters() throws Exception {
        // Only yyyy-MM-dd is accepted, and an empty text gives null. getCurrentDate is today at
        // midnight.
        assertEquals(day("2021-06-01"), PositionUtils.formatDate("2021-06-01"));
        assertNull(PositionUtils.formatDate(""));
        assertThrows(KDException.class, () -> PositionUtils.formatDate("6/1/2021"));
        assertEquals(day(new SimpleDateFormat("yyyy-MM-dd").format(new Date())), PositionUtils.getCurrentDate());
        assertEquals(day("2021-06-01"), LocalDateRangeUtils.getStartDate(new LocalDateRange(LocalDate.of(2021, 6, 1), LocalDate.of(2021, 7, 1))));
        assertTrue(PositionUtils.isArrayEmpty(new Object[0]));
        // Code "201" is reported as a failure and "200" as a success.
        assertFalse(PositionUtils.buildHrApiResponse("201", "idList is empty", null).isSuccess());
        assertTrue(PositionUtils.buildHrApiResponse("200", null, 1).isSuccess());

        // No date gives no filter. On 2021-12-31 the filter matches versions 5001 and 5003. The
        // history filter matches every version row, and the current filter matches only rows 1001
        // and 1002.
        assertNull(PositionUtils.getHisFilter(null));
        assertEquals(Arrays.asList(5001L, 5003L), ids(PositionUtils.getHisFilter(day("2021-12-31"))));
        assertEquals(Arrays.asList(5001L, 5002L, 5003L, 5009L), ids(PositionUtils.commentHisFilter()));
        assertEquals(Arrays.asList(1001L, 1002L), ids(PositionUtils.commentCurrentFilter()));
    }

    /**
     * Returns the sorted ids of the positions the filter selects.
     */
    static List<Long> ids(QFilter filter) {
        return Store.select("hbpm_positionhr", new QFilter[]{filter}).stream().map(d -> d.getLong("id")).sorted().collect(Collectors.toList());
    }
}
