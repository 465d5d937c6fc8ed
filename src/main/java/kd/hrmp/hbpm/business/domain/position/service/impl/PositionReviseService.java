/*
 * Builds the data for a position-revision page. It loads the configured revisable fields, queries
 * a position's historical versions with just those columns, and pushes them to a custom front-end
 * control as display rows. initFieldData runs from the constructor only when asked, and it fills
 * fieldKeyNameMap and selectFields, which the query and rendering methods then read. An instance
 * made with false therefore suits only openDetailRevise, customControlChangeSelect, getChangeType
 * and isLatestVersion. Every push to the control goes through setDataToCustomControl, which wraps
 * the payload in an envelope carrying an event status and name.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReviseFieldConfigRepository;

import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * 岗位信息修订服务
 *
 */
public class PositionReviseService {

    /**
     * 岗位修订界面上配置的、在岗位实体中存在的字段集合
     */
	private Map<String, EntityItem> fieldKeyNameMap;
    /**
     * Comma-joined column list used by both version queries; it stays null until initFieldData
     * runs.
     */
    private String selectFields;

    public PositionReviseService(boolean initFieldData){
    	if(initFieldData) {
    		this.initFieldData();
    	}
    }

    /**
     * 获取某个岗位的所有岗位信息版本
     *
     * @param positionBoId 岗位BoId
     * @return 岗位信息版本数组
     */
    public DynamicObject[] getHisVersions(Long positionBoId) {
        // Passing selectFields as the column list means the returned versions carry only
        // configured fields, the mandatory ones and boid.
        return PositionQueryRepository.getInstance().queryPositionEnableEffectVersionByBoId(positionBoId,selectFields);
    }

    /**
     * 根据岗位版本Id查询该岗位版本数据。
     *
     * @param id 岗位版本Id
     * @return 返回岗位版本数据。
     */
    public DynamicObject getHisVersionById(String id){
        // Long.parseLong throws NumberFormatException when id is null or not numeric.
        return PositionQueryRepository.getInstance().queryPositionVersionById(Long.parseLong(id),selectFields);
    }

    /**
     * 岗位修订界面字段配置时必须带上的字段。
     *
     * @return 字段KEY集合。
     */
    private List<String> getMustField(){
        List<String> fieldList = new ArrayList<>();
        // These columns are selected regardless of configuration; id, bsed and bsled are read
        // directly by assembleCustomControlData when building each row.
        fieldList.add("id");
        fieldList.add("bsed");
        fieldList.add("bsled");
        fieldList.add("datastatus");
        return fieldList;
    }


    /**
     * 获取岗位修订界面字段配置
     *
     * @return 字段Key集合
     */
    private List<String> getSettingField(){
        DynamicObject[] fieldSet = ReviseFieldConfigRepository.getInstance().queryAllField();
        // Returns the number of every configured row in the order the repository gives them;
        // initFieldData keeps that order as the display order of fields.
        return Arrays.stream(fieldSet).map(o -> o.getString("number")).collect(Collectors.toList());
    }


    public void openDetailRevise(String id,IFormView view){
        BillShowParameter showParameter = new BillShowParameter();
        // Opens hbpm_positiondetailrevise read-only inside the page container keyed revise_info,
        // loading the record whose primary key is id.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setFormId("hbpm_positiondetailrevise");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setTargetKey("revise_info");
        showParameter.setPkId(id);
        view.showForm(showParameter);
    }

    private List<Map<String,Object> > getFieldShowList(DynamicObject his){
        List<Map<String,Object> > fieldKeyValueList = Lists.newArrayListWithExpectedSize(8);
        // Iterating the LinkedHashMap keeps rows in configured order. Each row pairs the field's
        // localized caption with its formatted value from this version.
        for(Map.Entry<String,EntityItem> entry : this.fieldKeyNameMap.entrySet()){
            Map<String,Object> fieldMap = new HashMap<>();
            String fieldKey = entry.getKey();
            EntityItem item = entry.getValue();
            fieldMap.put("fieldkey",item.getName().getLocaleValue());
            fieldMap.put("fieldvalue",getFieldValue(his,fieldKey,this.fieldKeyNameMap));
            fieldKeyValueList.add(fieldMap);
        }
        return fieldKeyValueList;
    }

    private Object getFieldValue(DynamicObject his,String fieldKey,Map<String,EntityItem> fieldKeyNameMap){
        EntityItem field = fieldKeyNameMap.get(fieldKey);
        // For a multi-basedata field, each entry's referenced fbasedataid object contributes its
        // display property, joined with a full-width semicolon. For example, two entries showing X
        // and Y give "X；Y", and an empty collection gives an empty string.
        if(field instanceof MulBasedataField){
            DynamicObjectCollection mulBasedata = his.getDynamicObjectCollection(field.getKey());
            List<String> values = new ArrayList<>();
            for(DynamicObject data : mulBasedata){
                values.add(data.getDynamicObject("fbasedataid").getString(((MulBasedataField) field).getDisplayProp()));
            }
            return  String.join("；",values);
        }
        else if(field instanceof DateTimeField){
            // Dates are formatted through HRInteDateTimeUtil by entity name and field key rather
            // than with a fixed pattern here.
            return HRInteDateTimeUtil.formatDate(his.getDataEntityType().getName(), field.getKey(), his.getDate(field.getKey()));
        }
        else if(field instanceof BasedataField){
            String displayprop = ((BasedataField) field).getDisplayProp();
            // A display property naming both number and name is narrowed to plain name, so the
            // value read is, for example, "org.name" instead of the combined property.
            if(displayprop.contains("number") && displayprop.contains("name")){
                displayprop = "name";
            }
            return his.getString(field.getKey() + "." + displayprop);
        }
        else if(field instanceof ComboField){
            String hisValue = his.getString(field.getKey());
            // Maps stored combo values to their localized captions. A stored value with no
            // matching item yields null, and two items sharing a value make toMap throw
            // IllegalStateException.
            Map<String,String> valueToDisplayValueMap = ((ComboField) field).getItems().stream()
                    .collect(Collectors.toMap(ComboItem::getValue,o -> o.getCaption().getLocaleValue()));
            return valueToDisplayValueMap.get(hisValue);
        }
        // Any other field type is shown as its raw string value.
        return his.getString(field.getKey());
    }

    public void customControlInitData(DynamicObject[] hisVersions,String selectId,IFormView view){
        // One map is built per version, in the order of hisVersions, and the whole list is sent to
        // the control as a single init event.
        List<Map<String,Object>> initData = new ArrayList<>(hisVersions.length);
        for(DynamicObject his : hisVersions){
            Map<String,Object> dataMap = assembleCustomControlData(his,selectId);
            initData.add(dataMap);
        }
        setDataToCustomControl(initData,"init","init",view);
    }

    public void customControlChangeSelect(String selectId,IFormView view){
        Map<String,Object> selectDataMap = Maps.newHashMapWithExpectedSize(8);
        // An empty or null selectId disables selection on the control; any other value enables it.
        if(HRStringUtils.isEmpty(selectId)){
            selectDataMap.put("canselect", Boolean.FALSE);
        }
        else{
            selectDataMap.put("canselect",Boolean.TRUE);
        }
        setDataToCustomControl(selectDataMap,"update","changeselect",view);
    }

    public void customControlUpdateVersion(DynamicObject his,boolean isAdd,IFormView view){
        // The version's own id is passed as selectId, so the pushed entry is always marked
        // selected with isselect 1.
        Map<String,Object> updateMap = assembleCustomControlData(his,his.getString("id"));
        if(isAdd){
            updateMap.put("versiontype","add");
        }
        else{
            updateMap.put("versiontype","update");
        }
        setDataToCustomControl(updateMap,"update","updateversioninfo",view);
    }

    private void setDataToCustomControl(Object data,String eventStatus,String eventName,IFormView view){
        Map<String, Object> controlData = buildCustomControlData(data,eventStatus,eventName);
        // Relies on the view holding a control keyed customcontrolap.
        CustomControl customcontrol = view.getControl("customcontrolap");
        customcontrol.setData(controlData);
    }

    private Map<String,Object> assembleCustomControlData(DynamicObject his,String selectId){
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("id",his.getString("id"));
        dataMap.put("bsed",HRInteDateTimeUtil.formatDate(his.getDataEntityType().getName(),"bsed",his.getDate("bsed")));
        // The version the business object currently points to shows the localized open-ended label
        // in place of its stored bsled.
        if(isLatestVersion(his)){
            dataMap.put("bsled", ResManager.loadKDString("至今", "PositionReviseService_0",
                    "hrmp-hbpm-business", new Object[0]));
        }
        else {
            dataMap.put("bsled", HRInteDateTimeUtil.formatDate(his.getDataEntityType().getName(), "bsled", his.getDate("bsled")));
        }
        // 1 marks the version whose id equals selectId; every other version gets 0.
        dataMap.put("isselect",HRStringUtils.equals(his.getString("id") , selectId) ? 1 : 0);
        dataMap.put("filedData", getFieldShowList(his));
        return dataMap;
    }

    private void initFieldData(){
        this.fieldKeyNameMap = new LinkedHashMap<>();
        List<String> settingFieldList = getSettingField();
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(
                        MetadataDao.getIdByNumber("hbpm_positionhr", MetaCategory.Form),
                        MetaCategory.Entity);
        // Looping over the configuration on the outside keeps the configured order. Configured
        // keys that are not items of hbpm_positionhr are dropped, and repeated keys collapse into
        // one map entry.
        for(String settingField : settingFieldList) {
        	for(EntityItem item : entityMetadata.getItems()) {
        		if(HRStringUtils.equals(settingField, item.getKey())) {
        			this.fieldKeyNameMap.put(item.getKey(), item);
        		}
        	}

		}
        // The set removes duplicates between configured and mandatory fields but loses ordering.
        // For example, configuring only name gives name, id, bsed, bsled and datastatus in some
        // order, followed by boid.
        Set<String> selectFieldSet = new HashSet<>();
        selectFieldSet.addAll(fieldKeyNameMap.keySet());
        selectFieldSet.addAll(getMustField());
        this.selectFields = String.join(",",selectFieldSet);
        // boid is appended outside the set because isLatestVersion reads it from each version.
        selectFields = selectFields + ",boid";
    }

    private Map<String,Object> buildCustomControlData(Object data,String eventStatus,String eventName){
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("data",data);
        // The envelope always reports code 200 with an empty errorMessage; time is the current
        // epoch milliseconds.
        dataMap.put("code","200");
        dataMap.put("errorMessage","");
        dataMap.put("eventStatus",eventStatus);
        dataMap.put("eventName",eventName);
        dataMap.put("time", System.currentTimeMillis());
        return dataMap;
    }

    public Set<String> getChangeType(DynamicObject dyn){
        Set<String> changeType = new HashSet<>();
        // Only business-changed properties are examined; the change-description and bill-number
        // properties are skipped.
        for(IDataEntityProperty property : dyn.getDataEntityState().getBizChangedProperties()){
            String propName = property.getName();
            if(HRStringUtils.equals(propName,"changedesc")
                    || HRStringUtils.equals(propName,"changedescription")
                    || HRStringUtils.equals(propName,"billno")
            ){
                continue;
            }
            else if(HRStringUtils.equals(propName,"bsed") || HRStringUtils.equals(propName,"firstbsed")){
                // A change to bsed or firstbsed adds code 2, and any other property adds 3. The
                // set holds each code at most once and is empty when only skipped properties
                // changed.
                changeType.add("2");
            }
            else{
                changeType.add("3");
            }
        }
        return changeType;
    }


    public boolean isLatestVersion(DynamicObject version){
        long boId = version.getLong("boid");
        // Each call runs one repository query, so rendering N versions looks up the same business
        // object N times.
        DynamicObject bo = PositionQueryRepository.getInstance().queryDataById(boId);
        // A version is the latest when the business object's sourcevid equals its id, compared as
        // strings.
        if(HRStringUtils.equals(bo.getString("sourcevid") , version.getString("id"))){
            return true;
        }
        else{
            return false;
        }
    }
}
