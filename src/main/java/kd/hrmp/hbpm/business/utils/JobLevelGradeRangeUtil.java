/*
 * Keeps a form's job, series, grade/level scheme and grade/level range fields consistent with each
 * other. A hosting form plugin calls registerListener once, then forwards its F7, click,
 * close-callback, bind and property-change events to this shared instance. Clicking a range field
 * opens a modal hbjm_joblevelrange or hbjm_jobgraderange form seeded with the current ids. The
 * low/high objects it returns come back through closedCallBack into setFieldRange, which stores
 * both ids and a display text. Changing the job refills series, schemes and ranges from the job
 * record, while clearing a scheme or emptying a range text wipes that range's low, high and text
 * fields.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class JobLevelGradeRangeUtil {

    /**
     * Returns the single instance, created by the nested holder class when it is first loaded; the
     * class has no instance fields, so every caller shares the same stateless object.
     */
    public static JobLevelGradeRangeUtil getInstance() {
        return (JobLevelGradeRangeUtil.CommonQueryInstance.INSTANCE);
    }

    private static class CommonQueryInstance {
        private static JobLevelGradeRangeUtil INSTANCE = new JobLevelGradeRangeUtil();
    }

    /**
     * 注册监听和控件
     *
     * @param view
     * @param formPlugin
     * @param listener
     */
    public void registerListener(IFormView view, AbstractFormPlugin formPlugin, BeforeF7SelectListener listener) {
        // 注册控件单击事件
        formPlugin.addClickListeners("joblevelrange", "jobgraderange");

        // 注册系列基础资料过滤事件
        BasedataEdit jobScmEdit = view.getControl("jobscm");
        // One listener serves all four fields, so beforeF7Select has to tell them apart by the
        // property name.
        jobScmEdit.addBeforeF7SelectListener(listener);
        BasedataEdit jobEdit = view.getControl("job");
        jobEdit.addBeforeF7SelectListener(listener);
        BasedataEdit jobGradeScmEdit = view.getControl("jobgradescm");
        jobGradeScmEdit.addBeforeF7SelectListener(listener);
        BasedataEdit jobLevelScmEdit = view.getControl("joblevelscm");
        jobLevelScmEdit.addBeforeF7SelectListener(listener);
    }

    /**
     * 系列基础资料过滤
     *
     * @param evt 监听事件
     * @param model 模型
     * @param view 视图
     * @param isMustRelateJob 职等职级方案是否必须绑定本职位
     */
    public void beforeF7Select(BeforeF7SelectEvent evt, IDataModel model, final IFormView view, boolean isMustRelateJob) {
        // Fields other than jobscm, jobgradescm and joblevelscm, including job itself, pass
        // through every branch with no filter added.
        String fieldKey = evt.getProperty().getName();
        DynamicObject dataEntity = model.getDataEntity();
        if (HRStringUtils.equals("jobscm", fieldKey)) {
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (job != null) {
                DynamicObjectCollection jobScmMul = job.getDynamicObjectCollection("jobscm");
                // Collects the basedata ids from the job's multi-value jobscm collection, so the
                // F7 list shows only the series attached to the chosen job; an empty collection
                // gives an empty in-list.
                List<Long> jobscmIdList = jobScmMul.stream().map((dyn) ->
                {
                    return dyn.getLong("fbasedataid_id");
                }).collect(Collectors.toList());
                evt.addCustomQFilter(new QFilter("id", "in", jobscmIdList));
            } else {
                // Without a job there is nothing to filter by, so a tip is shown and the selection
                // is cancelled instead of opening an unfiltered list.
                view.showTipNotification(ResManager.loadKDString( "请先选择“职位”。", "JobLevelGradeRangeUtil_25", "hrmp-hbpm-business", new Object[0] ));
                evt.setCancel(true);
                return;
            }
        } else if (HRStringUtils.equals("jobgradescm", fieldKey)) {
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (job == null) {
                // With no job, the scheme F7 opens without any extra filter.
                return;
            } else{
                long jobGradeScmId = job.getLong("jobgradescm.id");
                // 要求职等职级方案必须绑定本职位 或者 职等方案不为空
                if (isMustRelateJob || jobGradeScmId != 0L){
                    evt.addCustomQFilter(new QFilter("id", "in", jobGradeScmId));
                }
            }
        } else if (HRStringUtils.equals("joblevelscm", fieldKey)){
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (job == null){
                return;
            } else {
                long jobLevelScmId = job.getLong("joblevelscm.id");
                // Same rule as for the grade scheme, using the job's level scheme id.
                if (isMustRelateJob || jobLevelScmId != 0L){
                    evt.addCustomQFilter(new QFilter("id", "in", jobLevelScmId));
                }
            }
        }
    }

    /**
     * 回调
     *
     * @param model 模型
     * @param returnData 返回值
     * @param actionId actionId
     */
    public void closedCallBack(IDataModel model, Map<String, Object> returnData,String actionId) {

        // A null returnData leaves all fields untouched.
        if (returnData == null) {
            return;
        }

        // actionId is the value given to CloseCallBack in setCustomParamByJobRange, so it
        // identifies which range form closed; any other action id is ignored.
        if (StringUtils.equals("hbjm_joblevelrange", actionId)) {
            DynamicObject lowJobLevel = (DynamicObject)returnData.get("lowjoblevel");
            DynamicObject highJobLevel = (DynamicObject)returnData.get("highjoblevel");
            // Either returned object may be null; setFieldRange then clears that side's stored id
            // and builds the text from the other side only.
            setFieldRange("joblevelrange", lowJobLevel, "lowjoblevel", highJobLevel, "highjoblevel", model);
        } else if (StringUtils.equals("hbjm_jobgraderange", actionId)) {
            DynamicObject lowJobGrade = (DynamicObject)returnData.get("lowjobgrade");
            DynamicObject highJobGrade = (DynamicObject)returnData.get("highjobgrade");
            setFieldRange("jobgraderange", lowJobGrade, "lowjobgrade", highJobGrade, "highjobgrade", model);
        }
    }

    /**
     * 加载数据后初始化数据
     *
     * @param model 模型
     * @param view
     */
    public void afterBindData(IDataModel model, IFormView view) {
        // Everything from here to endInit is written as part of loading, and setDataChanged(false)
        // at the end keeps these writes from marking the record as modified.
        model.beginInit();
        model.setValue("orgdesignbu", null);
        view.updateView("orgdesignbu");
        DynamicObject dataEntity = model.getDataEntity();
        // The range texts are rebuilt from the low/high objects rather than read from storage, so
        // they show the current names of the referenced levels and grades.
        DynamicObject highJobLevel = dataEntity.getDynamicObject("highjoblevel");
        DynamicObject lowJobLevel = dataEntity.getDynamicObject("lowjoblevel");
        DynamicObject highJobGrade = dataEntity.getDynamicObject("highjobgrade");
        DynamicObject lowJobGrade = dataEntity.getDynamicObject("lowjobgrade");
        // 设置职级范围
        setFieldRange("joblevelrange", lowJobLevel, "lowjoblevel", highJobLevel, "highjoblevel", model);
        // 设置职等范围
        setFieldRange("jobgraderange", lowJobGrade, "lowjobgrade", highJobGrade, "highjobgrade", model);
        view.updateView("joblevelrange");
        view.updateView("jobgraderange");
        model.endInit();
        model.setDataChanged(false);
    }

    /**
     * 属性变更时改变
     *
     * @param model
     * @param view
     * @param operationKey
     * @param isMustRelateJob
     */
    public void propertyChanged(IDataModel model, IFormView view, String operationKey,boolean isMustRelateJob) {
        // operationKey is the changed property's name here; only these five fields trigger any
        // work.
        if (HRStringUtils.equals(operationKey, "job")) {
            // 清空字段值
            clearFieldValueWithJob(model, view, isMustRelateJob);
        } else if (HRStringUtils.equals(operationKey, "jobgradescm")) {
            // 清空职等范围相关值
            clearJobGradeValue(model, view);
        } else if (HRStringUtils.equals(operationKey, "joblevelscm")) {
            // 清空职级范围相关值
            clearJobLevelValue(model, view);
        } else if (HRStringUtils.equals(operationKey, "jobgraderange")) {
            // 清空职等范围
            String value = model.getDataEntity().getString("jobgraderange");
            // Only an emptied text clears the range; a non-empty text, such as one written by
            // setFieldRange, leaves the stored low and high ids alone.
            if (HRStringUtils.isEmpty(value)) {
                clearJobGradeValue(model, view);
            }
        } else if (HRStringUtils.equals(operationKey, "joblevelrange")) {
            // 清空职级范围
            String value = model.getDataEntity().getString("joblevelrange");
            if (HRStringUtils.isEmpty(value)) {
                clearJobLevelValue(model, view);
            }
        }
    }

    /**
     * 本职位字段更改时，清空相关值
     *
     * @param model
     * @param view
     * @param isMustRelateJob 职等职级方案是否必须绑定本职位
     */
    private void clearFieldValueWithJob(IDataModel model, IFormView view, boolean isMustRelateJob) {
        model.beginInit();
        DynamicObject job = model.getDataEntity().getDynamicObject("job");
        // jobscm is re-enabled first and locked again below only when the job has exactly one
        // series, so switching jobs never leaves it locked from the previous one.
        view.setEnable(true, new String[]{"jobscm"});
        if (job != null) {

            // 设置职位等系列值
            DynamicObjectCollection jobScmMul = job.getDynamicObjectCollection("jobscm");
            // 如果系列等于1，默认给赋值
            if (jobScmMul.size() == 1) {
                // Each entry is a multi-basedata row whose series object sits under fbasedataid,
                // which matches the fbasedataid_id read in beforeF7Select.
                model.setValue("jobscm", jobScmMul.get(0).getDynamicObject("fbasedataid"));
                // 不允许手工更改
                view.setEnable(false, new String[]{"jobscm"});
            } else {
                // With zero or several series the user picks one through the filtered F7.
                model.setValue("jobscm", null);
            }

            DynamicObject jobGradeScm = job.getDynamicObject("jobgradescm");
            DynamicObject jobLevelScm = job.getDynamicObject("joblevelscm");

            // When isMustRelateJob is false and the job has no grade scheme, the form keeps its
            // current scheme and range; when it is true the scheme is overwritten, even with null.
            if (isMustRelateJob || jobGradeScm != null) {
                // 设置职等方案
                long oldJobGradeScmId = model.getDataEntity().getLong("jobgradescm.id");
                model.setValue("jobgradescm", jobGradeScm);

                DynamicObject lowJobGrade = job.getDynamicObject("lowjobgrade");
                DynamicObject highJobGrade = job.getDynamicObject("highjobgrade");
                // The range is rewritten when the job carries a bound, has no scheme, or the
                // scheme changed. Example: old scheme 5, new scheme 5 and no bounds skips it and
                // keeps the user's range; new scheme 7 with no bounds calls setFieldRange with two
                // nulls, which blanks the text and clears the stored low and high ids.
                if (lowJobGrade != null || highJobGrade != null || jobGradeScm == null || oldJobGradeScmId != jobGradeScm.getLong("id")) {
                    // 设置职等范围
                    setFieldRange("jobgraderange", lowJobGrade, "lowjobgrade", highJobGrade, "highjobgrade", model);
                }
            }
            if (isMustRelateJob || jobLevelScm != null){
                // 设置职级方案
                long oldJobLevelScmId = model.getDataEntity().getLong("joblevelscm.id");
                model.setValue("joblevelscm", jobLevelScm);

                DynamicObject lowJobLevel = job.getDynamicObject("lowjoblevel");
                DynamicObject highJobLevel = job.getDynamicObject("highjoblevel");
                // Same decision for the level range as for the grade range above.
                if (lowJobLevel != null || highJobLevel != null || jobLevelScm == null || oldJobLevelScmId != jobLevelScm.getLong("id")) {
                    // 设置职级范围
                    setFieldRange("joblevelrange", lowJobLevel, "lowjoblevel", highJobLevel, "highjoblevel", model);
                }
            }
        } else {
            // Clearing the job clears only the series; the schemes and ranges keep their values.
            model.setValue("jobscm", null);
        }
        // All five fields are refreshed on every path, even those whose values were not touched.
        view.updateView("jobscm");
        view.updateView("joblevelscm");
        view.updateView("jobgradescm");
        view.updateView("joblevelrange");
        view.updateView("jobgraderange");
        model.endInit();
    }

    /**
     * 清空职等相关值
     *
     * @param model 模型
     * @param view
     */
    private void clearJobGradeValue(IDataModel model,IFormView view){
        // The ids are cleared along with the text, so the next click opens the range form without
        // old bounds, because setPositionCustomParam skips null or zero values.
        model.setValue("jobgraderange", null);
        model.setValue("highjobgrade", null);
        model.setValue("lowjobgrade", null);
        view.updateView("jobgraderange");
    }

    /**
     * 清空职级相关值
     *
     * @param model 模型
     * @param view
     */
    private void clearJobLevelValue(IDataModel model,IFormView view){
        // Level counterpart of clearJobGradeValue.
        model.setValue("joblevelrange", null);
        model.setValue("highjoblevel", null);
        model.setValue("lowjoblevel", null);
        view.updateView("joblevelrange");
    }

    /**
     * @param model  模型
     * @param view   视图
     * @param operationKey 按钮/点击Key
     * @param formPlugin   插件对象
     */
    public void click(IDataModel model, IFormView view, String operationKey, IFormPlugin formPlugin) {
        // Only the two range fields open a popup, and each one stays blocked until its own scheme
        // is set.
        if (StringUtils.equals("joblevelrange", operationKey) || StringUtils.equals("jobgraderange", operationKey)) {
            // 如果对应的职等/职级方案为空，提示
            DynamicObject jobGradeScm = model.getDataEntity().getDynamicObject("jobgradescm");
            DynamicObject jobLevelScm = model.getDataEntity().getDynamicObject("joblevelscm");
            boolean isGradeScmEmpty = StringUtils.equals("jobgraderange", operationKey) && Objects.isNull(jobGradeScm);
            boolean isLevelScmEmpty = StringUtils.equals("joblevelrange",operationKey) && Objects.isNull(jobLevelScm);
            if (isGradeScmEmpty || isLevelScmEmpty) {
                // The level message is the default and is replaced by the grade message when the
                // grade scheme is the one missing; only one flag can be true, because operationKey
                // matches a single key.
                String msg = ResManager.loadKDString( "请先选择“职级方案”。", "JobLevelGradeRangeUtil_0", "hrmp-hbpm-business", new Object[0]);
                if (isGradeScmEmpty) {
                    msg = ResManager.loadKDString("请先选择“职等方案”。", "JobLevelGradeRangeUtil_1", "hrmp-hbpm-business", new Object[0]);
                }
                view.showTipNotification(msg);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            // The form id and close callback are filled in by setCustomParamByJobRange; the
            // popup's result returns through closedCallBack under the same action id.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            setCustomParamByJobRange(model, formPlugin, operationKey, showParameter);
            view.showForm(showParameter);
        }
    }

    /**
     * 封装职等/职级范围的参数
     *
     * @param model        模型
     * @param formPlugin   插件对象
     * @param operationKey 按钮/点击Key
     * @param showParameter 显示参数
     */
    private void setCustomParamByJobRange(IDataModel model, IFormPlugin formPlugin, String operationKey, FormShowParameter showParameter) {
        // The job id is always offered; the other params depend on which range was clicked, and
        // each is left out when its value is missing.
        DynamicObject position = model.getDataEntity();
        setPositionCustomParam(showParameter, position, "job", "job.id");
        if (StringUtils.equals("joblevelrange",operationKey)){
            setPositionCustomParam(showParameter, position, "lowjoblevel", "lowjoblevel.id");
            setPositionCustomParam(showParameter, position, "highjoblevel", "highjoblevel.id");
            setPositionCustomParam(showParameter, position, "joblevelscm", "joblevelscm.id");
            // The form id is also used as the callback action id that closedCallBack compares
            // against.
            showParameter.setFormId("hbjm_joblevelrange");
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "hbjm_joblevelrange"));
        } else {
            setPositionCustomParam(showParameter, position, "lowjobgrade", "lowjobgrade.id");
            setPositionCustomParam(showParameter, position, "highjobgrade", "highjobgrade.id");
            setPositionCustomParam(showParameter, position, "jobgradescm", "jobgradescm.id");
            showParameter.setFormId("hbjm_jobgraderange");
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "hbjm_jobgraderange"));
        }


    }

    /**
     * Only a non-null Long, Integer or String that is not zero or empty is passed on, and values
     * of other types are dropped. For example, if lowjoblevel.id yields 0L, the popup receives no
     * lowjoblevel key at all rather than 0.
     */
    private void setPositionCustomParam(FormShowParameter showParameter, DynamicObject dy, String key, String field) {
        if (Objects.isNull(dy)){
            return;
        }
        Object value = dy.get(field);
        if (Objects.isNull(value)){
            return;
        }
        if (value instanceof Long && (Long)value != 0L) {
            showParameter.setCustomParam(key, value);
        } else if(value instanceof Integer && (int)value !=0 ){
            showParameter.setCustomParam(key, value);
        } else if(value instanceof String && !((String)value).isEmpty()){
            showParameter.setCustomParam(key, value);
        }
    }

    /**
     * 设置最低中间最高字段显示方式
     *
     * @param rangeField          字段ID
     * @param lowObject           最低判断指标
     * @param lowField            最低字段
     * @param highObject          最高判断指标
     * @param highField           最高字段
     * @param model               模型
     */
    public void setFieldRange(String rangeField, DynamicObject lowObject, String lowField, DynamicObject highObject,
                               String highField, IDataModel model) {
        // Blank defaults make a missing side, or one whose name is null, count as empty in the
        // checks below.
        String lowPositionString = "";
        String highPositionString = "";
        if (lowObject != null) {
            lowPositionString = StringUtils.defaultString(lowObject.getString("name"));
            // A non-null side writes its id; a null side clears the stored id.
            model.setValue(lowField, lowObject.getLong("id"));
        } else {
            model.setValue(lowField, null);
        }

        if (highObject != null) {
            highPositionString = StringUtils.defaultString(highObject.getString("name"));
            model.setValue(highField, highObject.getLong("id"));
        } else {
            model.setValue(highField, null);
        }

        // Both sides empty gives an empty string, a single side gives its name, and equal names
        // give one name; otherwise the text is low-high, so low P3 and high P5 give P3-P5.
        if (HRStringUtils.isEmpty(highPositionString) && HRStringUtils.isEmpty(lowPositionString)) {
            model.setValue(rangeField, "");
        } else if (HRStringUtils.isEmpty(highPositionString)) {
            model.setValue(rangeField, lowPositionString);
        } else if (HRStringUtils.isEmpty(lowPositionString)) {
            model.setValue(rangeField, highPositionString);
        } else if (HRStringUtils.equals(lowPositionString, highPositionString)) {
            model.setValue(rangeField, highPositionString);
        } else {
            model.setValue(rangeField, lowPositionString + "-" + highPositionString);
        }
    }
}
