/*
 * Tests four form helpers: JobLevelGradeRangeUtil, PositionHisQueryPageUtil, AttachmentUtils and
 * DynamicConvertUtils. Each test wraps a new or stored hbpm_positionhr record in a DataModel and
 * calls a helper the way a form plugin would. It then reads the results back from the record's
 * fields, the view's enable flags, shown forms and tips, the stored bos_attachment rows, or the
 * compare results. The view field collects controls, shown forms and tips across all calls within
 * one test, so counts such as the number of shown forms depend on the order of the calls before
 * them.
 */
package kd.hrmp.hbpm.business;

import static kd.hrmp.hbpm.business.FormHelperViewTest.day;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.*;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.*;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.domain.position.models.PositionChangeDetailBo;
import kd.hrmp.hbpm.business.utils.*;
import standin.*;

/** Form helpers driven on a model stand-in. */
class FormHelperModelTest {
    static final String POS = "hbpm_positionhr";
    /**
     * The helper is taken from getInstance, so every test method calls the same util object, and
     * only the view and model differ between tests.
     */
    final JobLevelGradeRangeUtil util = JobLevelGradeRangeUtil.getInstance();
    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh view with
     * no controls, shown forms or notifications yet.
     */
    final FormView view = new FormView(POS);

    @BeforeEach
    void setUp() throws Exception {
        // Every test starts from formhelper.json loaded again, so records saved or deleted by one
        // test, such as attachments or the perm_orgperm row, are not relied on by another. The
        // current user id is set for helpers that read the request context.
        DataLoader.load(getClass().getResourceAsStream("/formhelper.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * An id of 0 gives a new, empty position of type POS; any other id wraps the stored record.
     * For example, model(1002) starts with the job, schemes and bounds saved for position 1002.
     */
    static DataModel model(long id) {
        return new DataModel(id == 0 ? new DynamicObject(Schema.type(POS)) : Store.find(POS, id));
    }

    /**
     * Each reference is printed as "id:name", or as "-" when it is unset, and the parts are joined
     * by commas. One string can then check several references at once; for example, names(p,
     * "lowjoblevel", "highjoblevel") gives "-,702:L2" after the level popup clears the low side.
     */
    static String names(DynamicObject d, String... refs) {
        return Arrays.stream(refs).map(r -> d.getDynamicObject(r) == null ? "-"
                : d.getString(r + ".id") + ":" + d.getString(r + ".name")).collect(Collectors.joining(","));
    }

    /**
     * Builds the F7 event for the field key as the form would, lets the util cancel it or add
     * custom filters, and returns the event so its state can be asserted.
     */
    BeforeF7SelectEvent f7(DataModel m, String key, boolean mustRelateJob) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(Schema.type(POS).getProperty(key), new FormShowParameter());
        util.beforeF7Select(evt, m, view, mustRelateJob);
        return evt;
    }

    @Test
    void jobRangeFieldsFollowTheJob() {
        // The four basedata edits must be in the view before registerListener runs, because it
        // looks them up by key to attach the F7 listener.
        for (String key : new String[]{"jobscm", "job", "jobgradescm", "joblevelscm"}) {
            BasedataEdit edit = new BasedataEdit();
            edit.setKey(key);
            view.addControl(edit);
        }
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        BeforeF7SelectListener listener = evt -> { };
        util.registerListener(view, plugin, listener);
        // registerListener adds click listeners for the two range text fields, in this order, and
        // puts the given F7 listener first on the level scheme edit.
        assertEquals(Arrays.asList("joblevelrange", "jobgraderange"), plugin.getClickListenerKeys());
        assertSame(listener, ((BasedataEdit) view.getControl("joblevelscm")).getBeforeF7SelectListeners().get(0));

        // Job 310 leaves the job sequence empty and editable, and the sequence F7 then offers only
        // ids 400 and 401.
        DataModel m = model(0);
        m.setValue("job", 310L);
        util.propertyChanged(m, view, "job", false);
        assertNull(m.getDataEntity().get("jobscm"));
        assertEquals(Boolean.TRUE, view.getEnable("jobscm"));
        assertEquals("[id in [400, 401]]", f7(m, "jobscm", false).getCustomQFilters().toString());

        // Job 300 fills in the sequence, the grade and level schemes and all four bounds, and
        // locks the sequence field. Its low and high levels are both 701, so the level range text
        // is the single "L1" rather than "L1-L1".
        m.setValue("job", 300L);
        util.propertyChanged(m, view, "job", false);
        DynamicObject p = m.getDataEntity();
        assertEquals(Boolean.FALSE, view.getEnable("jobscm"));
        assertEquals("400:财务序列,410:职等方案,601:G1,602:G2,420:职级方案,701:L1,701:L1",
                names(p, "jobscm", "jobgradescm", "lowjobgrade", "highjobgrade", "joblevelscm", "lowjoblevel", "highjoblevel"));
        assertEquals("G1-G2|L1", p.getString("jobgraderange") + "|" + p.getString("joblevelrange"));

        // A click on the grade range opens hbjm_jobgraderange modally, using its form id as the
        // callback action id. It passes the job, both grade bounds and the grade scheme as custom
        // parameters.
        util.click(m, view, "jobgraderange", plugin);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hbjm_jobgraderange", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("hbjm_jobgraderange", shown.getCloseCallBack().getActionId());
        assertEquals("{job=300, lowjobgrade=601, highjobgrade=602, jobgradescm=410}", shown.getCustomParams().toString());

        // A callback with another action id and one returning null both leave the ranges as they
        // were.
        Map<String, Object> back = new HashMap<>();
        back.put("highjoblevel", Store.find("hbjm_joblevelhr", 702L));
        util.closedCallBack(m, back, "hbjm_other");
        util.closedCallBack(m, null, "hbjm_joblevelrange");
        assertEquals("G1-G2|L1", p.getString("jobgraderange") + "|" + p.getString("joblevelrange"));
        // a side the popup leaves null is cleared; the text comes from the other side
        util.closedCallBack(m, back, "hbjm_joblevelrange");
        assertEquals("-,702:L2", names(p, "lowjoblevel", "highjoblevel"));
        assertEquals("L2", p.getString("joblevelrange"));

        // A change of the grade scheme clears both grade bounds and the grade range text, even
        // though the scheme value itself was not changed here.
        util.propertyChanged(m, view, "jobgradescm", false);
        assertEquals("-,-", names(p, "lowjobgrade", "highjobgrade"));
        assertNull(p.get("jobgraderange"));
        // Without a grade scheme, the click only shows a tip and opens no form, so the shown forms
        // still hold just the one opened earlier.
        m.setValue("jobgradescm", null);
        util.click(m, view, "jobgraderange", plugin);
        assertEquals(1, view.getShownForms().size());
        assertEquals(Collections.singletonList("请先选择“职等方案”。"), view.getTipNotifications());
    }

    @Test
    void jobRangeBranches() {
        // On a new record with no job, the sequence F7 is cancelled with a tip to choose the job
        // first. The grade scheme F7, even when it must relate to the job, gets no filter at all.
        DataModel m = model(0);
        BeforeF7SelectEvent noJob = f7(m, "jobscm", false);
        assertTrue(noJob.isCancel());
        assertEquals(Collections.singletonList("请先选择“职位”。"), view.getTipNotifications());
        assertTrue(f7(m, "jobgradescm", true).getCustomQFilters().isEmpty());
        // With job 310, the level scheme F7 is unfiltered when it need not relate to the job, but
        // is narrowed to id 0 when it must. Record 1002's own job narrows the F7 to its scheme
        // 420.
        m.setValue("job", 310L);
        assertTrue(f7(m, "joblevelscm", false).getCustomQFilters().isEmpty());
        assertEquals("[id in 0]", f7(m, "joblevelscm", true).getCustomQFilters().toString());
        assertEquals("[id in 420]", f7(model(1002), "joblevelscm", false).getCustomQFilters().toString());

        // a job without schemes keeps the form's schemes, unless they must relate to the job
        DataModel pos = model(1002);
        pos.setValue("job", 310L);
        util.propertyChanged(pos, view, "job", false);
        assertEquals("410:职等方案,601:G1", names(pos.getDataEntity(), "jobgradescm", "lowjobgrade"));
        util.propertyChanged(pos, view, "job", true);
        assertEquals("-,-,-", names(pos.getDataEntity(), "jobgradescm", "lowjobgrade", "highjobgrade"));
        assertEquals("", pos.getDataEntity().getString("jobgraderange"));

        // afterBindData fills both range texts from the stored bounds ("G1-G2", "L1-L2") without
        // marking the model changed, and leaves orgdesignbu null.
        DataModel bound = model(1002);
        util.afterBindData(bound, view);
        assertEquals("G1-G2|L1-L2", bound.getDataEntity().getString("jobgraderange") + "|" + bound.getDataEntity().getString("joblevelrange"));
        assertNull(bound.getDataEntity().get("orgdesignbu"));
        assertFalse(bound.isDataChanged());
        // Emptying the level range text and firing its change clears both level bounds. Firing a
        // change on the grade range, whose text was not touched, keeps the low grade 601.
        bound.setValue("joblevelrange", "");
        util.propertyChanged(bound, view, "joblevelrange", false);
        util.propertyChanged(bound, view, "jobgraderange", false);
        assertEquals("-,-,601:G1", names(bound.getDataEntity(), "lowjoblevel", "highjoblevel", "lowjobgrade"));
    }

    /**
     * The reference fields checked by the history tests, in the order names() prints them.
     */
    static final String HIS = "adminorg,parent,job,highjobgrade,lowjobgrade,highjoblevel,lowjoblevel";

    @Test
    void batchPositionHisListShowsReferencesAtDate() throws Exception {
        // Record 1002 comes first and record 1001 second. A null group replaces every reference
        // with the version valid on 2021-06-01: org 11, old job and old grade and level versions.
        // L2 (702) stays as it is, and 1001, which has no parent or job, prints "-".
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.add(Store.find(POS, 1002L));
        page.add(Store.find(POS, 1001L));
        PositionHisQueryPageUtil.batchPositionHisList(null, page, day("2021-06-01"));
        assertEquals("11:旧组织,1001:经理,300:旧会计,6021:G2旧,6011:G1旧,702:L2,7011:L1旧", names(page.get(0), HIS.split(",")));
        assertEquals("O0|P0|J0", page.get(0).getString("adminorg.number") + "|" + page.get(0).getString("parent.number") + "|" + page.get(0).getString("job.number"));
        assertEquals("20:二部,-,-", names(page.get(1), "adminorg", "parent", "job"));
        // groups are matched untrimmed: " parent" selects nothing
        // an org reference to a later version (id 12, boid 10) is matched by its boid
        DynamicObjectCollection other = new DynamicObjectCollection();
        other.add(Store.find(POS, 1002L));
        other.get(0).set("adminorg", Store.find("haos_adminorgdetail", 12L));
        // Only adminorg is replaced here. Version 12 is mapped through its boid 10 to version 11
        // valid on the date, while the parent and job keep their current names (总经理, 会计).
        PositionHisQueryPageUtil.batchPositionHisList("adminorg, parent", other, day("2021-06-01"));
        assertEquals("11:旧组织,1001:总经理,300:会计", names(other.get(0), "adminorg", "parent", "job"));
        // An empty page with a null date must return without an exception.
        PositionHisQueryPageUtil.batchPositionHisList(null, new DynamicObjectCollection(), null);
    }

    @Test
    void positionHisFieldFillReplacesIds() throws Exception {
        // With the group "parent,job" and a date, the fill writes into the model the version
        // references valid on 2021-06-01 shown in the expected string, for example parent 5001 and
        // job 3001. With an empty group and a null date, the record keeps org 12, parent 5002 and
        // grade 602.
        DataModel m = model(1002);
        PositionHisQueryPageUtil.positionHisFieldFill("parent,job", m, day("2021-06-01"));
        assertEquals("10:新组织,5001:经理,3001:旧会计,6021:G2旧,6011:G1旧,702:L2,7011:L1旧", names(m.getDataEntity(), HIS.split(",")));
        DataModel today = model(1002);
        PositionHisQueryPageUtil.positionHisFieldFill("", today, null);
        assertEquals("12:新组织,5002:总经理,300:会计,602:G2", names(today.getDataEntity(), "adminorg", "parent", "job", "highjobgrade"));
    }

    /**
     * Builds one attachment panel row with the keys the helper reads, using uid + ".txt" as the
     * name and a fixed lastModified.
     */
    static Map<String, Object> file(String uid, String url, String relativeUrl) {
        Map<String, Object> row = new HashMap<>();
        row.put("uid", uid);
        row.put("name", uid + ".txt");
        row.put("url", url);
        row.put("relativeUrl", relativeUrl);
        row.put("lastModified", 1L);
        return row;
    }

    /**
     * Lists the stored attachments of one record as "number:fileId", sorted. Each run of 32 hex
     * digits in the number is replaced by "*", so generated numbers compare the same on every run.
     */
    static List<String> files(String id) {
        return Store.select("bos_attachment", new QFilter[]{new QFilter("FInterID", "=", id)}).stream()
                .map(a -> a.getString("FNUMBER").replaceAll("[0-9a-f]{32}", "*") + ":" + a.getString("FFileId")).sorted().collect(Collectors.toList());
    }

    @Test
    void attachmentsSavedOnRecordAndCopiedToTarget() {
        Container box = new Container();
        AttachmentPanel panel = new AttachmentPanel();
        panel.setKey("attachmentpanel");
        box.getItems().add(panel);
        view.addControl(box);
        // Four rows are given, two of which share uid a-1; only three files are saved. The path of
        // a-1 is taken from the doubly URL-encoded path parameter, and b-2's temporary URL is
        // stored under /hbpm/<entity>/<id>/. c-3's relativeUrl is used as given.
        panel.bindData(Arrays.asList(file("a-1", "http://h/download.do?path=%252Fhbpm%252Fa.txt", null), file("a-1", "/dup", null),
                file("b-2", "tempfile/download.do?configKey=k", null), file("c-3", "/c.txt", "/r/c.txt")));
        FormOperate op = new FormOperate();
        // The rows go into the operation option first. The save then stores them on record 5002
        // and copies them to 1001 under new "rc-upload-…" numbers with the same file ids.
        AttachmentUtils.saveAttachmentInfoToOp(new BeforeDoOperationEventArgs(op), view);
        AttachmentUtils.saveHisLineAttachmentsForOp("5002", "1001", op.getOption(), POS);
        assertEquals(Arrays.asList("a-1:/hbpm/a.txt", "b-2:/hbpm/hbpm_positionhr/5002/b-2.txt", "c-3:/r/c.txt"), files("5002"));
        assertEquals(Arrays.asList("rc-upload-*-1:/hbpm/a.txt", "rc-upload-*-2:/hbpm/hbpm_positionhr/5002/b-2.txt", "rc-upload-*-3:/r/c.txt"), files("1001"));

        // With true, three distinct rows are left in the panel, and the panel is disabled.
        AttachmentUtils.removeRepeatAttachments(view, true);
        assertEquals(3, panel.getAttachmentData().size());
        assertEquals(Boolean.FALSE, view.getEnable("attachmentpanel"));
        // without the permission item: the page cache's changed files, or nothing
        Store.delete("perm_orgperm", Collections.singleton(1L));
        FormOperate none = new FormOperate();
        AttachmentUtils.saveAttachmentInfoToOp(new BeforeDoOperationEventArgs(none), view);
        assertNull(none.getOption().getVariableValue("opHisTempAttachments", null));
        view.getPageCache().put("changeAttachments", "{\"x\":[{\"uid\":\"d-4\",\"url\":\"/d.txt\"}]}");
        AttachmentUtils.saveAttachmentInfoToOp(new BeforeDoOperationEventArgs(none), view);
        AttachmentUtils.saveHisLineAttachmentsForOp("5003", "", none.getOption(), POS);
        assertEquals(Collections.singletonList("d-4:/d.txt"), files("5003"));
        // With false, the panel is left with no rows.
        AttachmentUtils.removeRepeatAttachments(view, false);
        assertTrue(panel.getAttachmentData().isEmpty());
        // An option that carries no attachments saves nothing for the record.
        AttachmentUtils.saveHisLineAttachmentsForOp("5001", "", new OperateOption(), POS);
        assertTrue(files("5001").isEmpty());
    }

    @Test
    void compareRecordsFieldByFieldAndDisplay() {
        DynamicObject cur = Store.find(POS, 5002L);
        DynamicObject src = Store.find(POS, 5001L);
        // The first list names bsled as a field to skip, so bsled is missing from the results,
        // although it is also in the second list of fields to compare. Each remaining field gives
        // one result.
        List<DynamicConvertUtils.CompareResult> results = new DynamicConvertUtils(Collections.singletonList("bsled"),
                Arrays.asList("number", "name", "adminorg", "enable", "establishmentdate", "bsed", "bsled", "boid", "creator"))
                .compareAndGetAllDiffCol(cur, src);
        assertEquals("{adminorg=false, boid=true, bsed=false, creator=true, enable=false, establishmentdate=false, name=false, number=false}",
                new TreeMap<>(results.stream().collect(Collectors.toMap(r -> r.getPropKey(), r -> r.isSame()))).toString());
        DynamicConvertUtils.CompareResult name = results.stream().filter(r -> r.getPropKey().equals("name")).findFirst().get();
        // The first argument supplies the after value and the second the before value.
        assertEquals("5001>5002", name.getBeforeValue() + ">" + name.getAfterValue());
        // A null source record gives no results.
        assertTrue(new DynamicConvertUtils(null).compareAndGetAllDiffCol(cur, null).isEmpty());
        DynamicConvertUtils jobs = new DynamicConvertUtils(null, Collections.singletonList("jobscm"));
        assertFalse(jobs.compareAndGetAllDiffCol(Store.find("hbjm_jobhr", 310L), Store.find("hbjm_jobhr", 300L)).get(0).isSame());
        assertTrue(jobs.compareAndGetAllDiffCol(Store.find("hbjm_jobhr", 300L), Store.find("hbjm_jobhr", 300L)).get(0).isSame());

        // b has an extra language whose text equals the default, and it counts as equal to plain
        // "A". a's en_US text "B" differs from b, so a and b are not equal.
        LocaleString a = LocaleString.of("A");
        a.put("en_US", "B");
        LocaleString b = LocaleString.of("A");
        b.put("GLang", "A");
        assertTrue(DynamicConvertUtils.compareMulLangTextCol(LocaleString.of("A"), b));
        assertFalse(DynamicConvertUtils.compareMulLangTextCol(a, b));
        String[] shown = new String[2];
        PositionChangeDetailBo bo = new PositionChangeDetailBo() {
            public void setBeforeValueDisplay(String t) { shown[0] = t; }
            public void setAfterValueDisplay(String t) { shown[1] = t; }
        };
        // Only the language whose text differs is shown, written as "text(language)". The after
        // display is empty, because b adds no differing text.
        DynamicConvertUtils.getMulLangTextColDiff(bo, b, a);
        assertEquals("B(en_US)|", shown[0] + "|" + shown[1]);
        bo.setBeforeValueInfo(src);
        bo.setAfterValueInfo(cur);
        List<String> texts = new ArrayList<>();
        // Basedata fields show their names, enable shows its combo text, dates are formatted
        // yyyy-MM-dd (empty when null), and a boolean shows 否.
        for (String key : new String[]{"adminorg", "enable", "establishmentdate", "name", "iscurrentversion"}) {
            DynamicConvertUtils.setDisplayValueByProp(bo, Schema.type(POS).getProperty(key));
            texts.add(shown[0] + ">" + shown[1]);
        }
        assertEquals("[新组织>二部, 可用>禁用, 2020-01-01>, 经理>总经理, 否>否]", texts.toString());
        // A null property value gives a null display value.
        assertNull(DynamicConvertUtils.getDisplayValueByProp(null, Schema.type(POS).getProperty("name")));
    }
}
