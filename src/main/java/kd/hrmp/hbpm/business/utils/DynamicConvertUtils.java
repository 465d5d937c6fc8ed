/*
 * Compares two DynamicObject records field by field and turns stored field values into display
 * text for position change details. An instance holds the field-name filters that
 * compareAndGetAllDiffCol uses to pick the properties it compares. The static helpers do the
 * per-type work. getCompareResult routes each property to the matching compareXxxCol rule and
 * packs the outcome into a CompareResult. The display helpers read a value through the property's
 * list column description and fill the before/after display texts of a PositionChangeDetailBo.
 */
package kd.hrmp.hbpm.business.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.models.PositionChangeDetailBo;

/**
 * Only compareAndGetAllDiffCol reads the instance state; every other method is static and ignores
 * the filters.
 */
public class DynamicConvertUtils {
    private static final Log LOGGER = LogFactory.getLog(DynamicConvertUtils.class);
    /**
     * Property names that are never compared; both constructors replace null with an empty list,
     * so the contains check in compareAndGetAllDiffCol needs no null guard.
     */
    private List<String> excludeProps;
    /**
     * When non-empty, only these property names are compared; it stays null when the one-argument
     * constructor is used.
     */
    private List<String> onlyIncludeProps;

    /**
     * 构造对比工具类
     *
     * @param excludeProps 需要排除转换的字段，用于条件判断，不影响返回的DTO
     */
    public DynamicConvertUtils(List<String> excludeProps) {
        // Reassigns the parameter rather than the field, so the field assignment below always
        // receives a non-null list.
        if (excludeProps == null) {
            excludeProps = new ArrayList<>();
        }
        this.excludeProps = excludeProps;
    }

    /**
     *
     * @param excludeProps 需要排除转换的字段，用于条件判断，不影响返回的DTO
     * @param onlyIncludeProps 只包括的字段
     */
    public DynamicConvertUtils(List<String> excludeProps, List<String> onlyIncludeProps) {
        if (excludeProps == null) {
            excludeProps = new ArrayList<>();
        }
        if (onlyIncludeProps == null){
            onlyIncludeProps = new ArrayList<>();
        }
        this.excludeProps = excludeProps;
        this.onlyIncludeProps = onlyIncludeProps;
    }


    /**
     * 比较两个DynamicObject对象的所有字段，返回各字段的比较结果
     *
     * @param dynamicObject 对象
     * @param sourceDynamic 对象
     * @return 比较结果
     */
    public List<CompareResult> compareAndGetAllDiffCol(DynamicObject dynamicObject, DynamicObject sourceDynamic) {
        // Either side missing gives an empty list, the same result as two records with no
        // comparable fields.
        if (dynamicObject == null || sourceDynamic == null) {
            return new ArrayList<>(8);
        } else {
            IDataEntityType type = dynamicObject.getDataEntityType();
            // Candidate properties come only from the current record's type; the filter keeps a
            // non-entry property when it is stored or is base data, is not excluded, is not a
            // ref-id long, and is allowed by onlyIncludeProps.
            Set<IDataEntityProperty> props = Sets.newHashSetWithExpectedSize(type.getProperties().size());
            for (IDataEntityProperty prop : type.getProperties()) {
                // 过滤分录、不落库的非基础资料字段、排除字段、引用ID字段以及不在只包括范围内的字段
                if (!(prop instanceof EntryProp) && ((!prop.isDbIgnore() || prop instanceof BasedataProp)
                        && !excludeProps.contains(prop.getName())
                        && (!(prop instanceof LongProp) || !((LongProp) prop).isRefId())
                        && (CollectionUtils.isEmpty(onlyIncludeProps) || onlyIncludeProps.contains(prop.getName())))) {
                    props.add(prop);
                }
            }
            IDataEntityType sourceType = sourceDynamic.getDataEntityType();
            // Names on the source type, used to drop any candidate the source record does not
            // carry, so every compared name exists on both sides.
            Set<String> sourceTypeProps = sourceType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            Set<IDataEntityProperty> propsFinal = props.stream().filter(data -> sourceTypeProps.contains(data.getName())).collect(Collectors.toSet());
            List<CompareResult> result = new ArrayList<>(8);
            // propsFinal is a hash set, so the order of the returned results is not fixed; callers
            // should match results by getPropKey.
            for (IDataEntityProperty prop : propsFinal) {
                CompareResult compareResult = getCompareResult(prop, dynamicObject, sourceDynamic);
                result.add(compareResult);
            }
            return result;
        }
    }

    /**
     * 获取变化详情对象的可展示值
     *
     * @param bo 变化详情对象
     * @param prop 字段属性对象
     * @return 变化详情对象
     */
    public static PositionChangeDetailBo setDisplayValueByProp(PositionChangeDetailBo bo, IDataEntityProperty prop) {
        // Both sides use the same property, so before and after texts follow one formatting rule;
        // the bo is changed in place and also returned.
        bo.setBeforeValueDisplay(getDisplayValueByProp(bo.getBeforeValueInfo(),prop));
        bo.setAfterValueDisplay(getDisplayValueByProp(bo.getAfterValueInfo(),prop));
        return bo;
    }

    /**
     * 获取对象的可展示值
     *
     * @param valueDy 对象
     * @param fieldProp 字段对象
     * @return 可展示值
     */
    public static String getDisplayValueByProp(DynamicObject valueDy,IDataEntityProperty fieldProp){
        // Null input gives null, while a non-handle property or a failure gives an empty string,
        // so callers can tell missing input from an unreadable value.
        if (fieldProp == null || valueDy == null){
            return null;
        }
        if (fieldProp instanceof IFieldHandle) {
            try {
                // The value is read by the property name and written back through the property
                // before the column description reads it.
                Object value = valueDy.get(fieldProp.getName());
                fieldProp.setValueFast(valueDy,value);
                ListField col = new ListField(fieldProp.getName());
                col.setFieldProp(fieldProp);
                AbstractColumnDesc desc =((IFieldHandle) fieldProp).getListColumnDesc(col);

                // 组合和布尔型字段设置格式化类型
                if(fieldProp instanceof ComboProp || fieldProp instanceof BooleanProp ){
                    desc.setFormaType(2);
                }
                // The column description decides the shape of the result; base data columns can
                // return an array rather than a single value.
                Object valueObj = desc.getValue(valueDy);
                if (valueObj instanceof Object[]) {
                    // An array made only of nulls, or an empty array, counts as no value.
                    boolean arrEmpty = Arrays.stream((Object[])valueObj).allMatch(Objects::isNull);
                    if (arrEmpty){
                        return "";
                    }
                    // 返回数组类型的Object时，优先取非空的第一个元素，否则取第2个元素
                    Object[] valueObjArr = (Object[])desc.getValue(valueDy);
                    // String.valueOf turns a null element into the text "null", hence the extra
                    // check below; for {null, "x"} or {"", "x"} the result is "x", for {"a", "x"}
                    // it is "a", and for {null} alone the all-null check above already returned
                    // "".
                    String firstEle = String.valueOf(valueObjArr[0]);
                    if(HRStringUtils.isEmpty(firstEle) || "null".equalsIgnoreCase(firstEle)){
                        return valueObjArr.length >1? String.valueOf(valueObjArr[1]) : "";
                    }else{
                        return firstEle;
                    }
                } else if (valueObj instanceof String && HRStringUtils.isEmpty((String) valueObj) || Objects.isNull(valueObj)) {
                    return "";
                } else {
                    return String.valueOf(valueObj);
                }
            } catch (Exception e) {
                // Any exception is logged with the record key and field name and turned into an
                // empty display text instead of being rethrown.
                LOGGER.warn("pkvalue = {}, fieldProp={}, getDisplayValueByProp error:{}",valueDy.getPkValue(),fieldProp.getName(),e);
                return "";
            }
        } else {
            return "";
        }
    }


    /**
     * 构建比较结果对象 CompareResult
     *
     * @param prop 字段属性对象
     * @param dynamicObject 对象
     * @param sourceDynamic 对象2
     * @return 构建的比较结果对象
     */
    public static CompareResult getCompareResult(IDataEntityProperty prop, DynamicObject dynamicObject, DynamicObject sourceDynamic){
        // propType keeps the property's class name so callers can tell field kinds apart without
        // the property object.
        CompareResult compareResult = new CompareResult();
        compareResult.setPropKey(prop.getName());
        compareResult.setPropType(prop.getClass().getName());

        boolean same;
        String col = prop.getName();
        // These instanceof tests run in order and the first match wins, so a property that fits
        // several branches gets the earliest one.
        if (prop instanceof MuliLangTextProp) {
            ILocaleString data = dynamicObject.getLocaleString(col);
            ILocaleString sourceData = sourceDynamic.getLocaleString(col);
            same = compareMulLangTextCol(data, sourceData);
        } else if (prop instanceof MulBasedataProp) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(col);
            DynamicObjectCollection sourceDyCol = sourceDynamic.getDynamicObjectCollection(col);
            // Each row of a multi-select base data field holds the selected record under
            // "fbasedataid"; only its id is compared.
            List<Long> dataIds = dynamicObjectCollection.stream().map((dy) -> {
                return dy.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            List<Long> sourceDataIds = sourceDyCol.stream().map((dy) -> {
                return dy.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            // Same means both lists are empty, or both are non-empty, equal in size and every
            // source id appears in the current list; [1,2] against [2,1] is same, [1] against []
            // is not.
            if (dataIds.isEmpty() || sourceDataIds.isEmpty() || dataIds.size() != sourceDataIds.size() || !dataIds.containsAll(sourceDataIds)) {
                if (dataIds.isEmpty() && sourceDataIds.isEmpty()) {
                    same = true;
                } else {
                    same = false;
                }
            } else {
                same = true;
            }
        } else if (prop instanceof UserProp) {
            Object data = dynamicObject.get(col);
            Object sourceData = sourceDynamic.get(col);
            // A value that is neither a DynamicObject nor a Long stays 0L, so a null user on both
            // sides compares as the same.
            Long dataId = 0L;
            Long sourceDataId = 0L;
            if (data instanceof DynamicObject) {
                dataId = ((DynamicObject)data).getLong("id");
            } else if (data instanceof Long) {
                dataId = (Long)data;
            }

            if (sourceData instanceof DynamicObject) {
                sourceDataId = ((DynamicObject)sourceData).getLong("id");
            } else if (sourceData instanceof Long) {
                sourceDataId = (Long)sourceData;
            }
            same = compareCommonCol(dataId, sourceDataId);
        } else if (prop instanceof BasedataProp) {
            DynamicObject data = dynamicObject.getDynamicObject(col);
            DynamicObject sourceData = sourceDynamic.getDynamicObject(col);
            same = compareBaseDataCol(data, sourceData);
        } else if (prop instanceof DynamicObjectCollection) {
            DynamicObjectCollection data = dynamicObject.getDynamicObjectCollection(col);
            DynamicObjectCollection sourceData = sourceDynamic.getDynamicObjectCollection(col);
            same = compareDynaCollectCol(data, sourceData);
        } else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            Date data = dynamicObject.getDate(col);
            Date sourceData = sourceDynamic.getDate(col);
            same = compareDateCol(data, sourceData);
        } else {
            Object data = dynamicObject.get(col);
            Object sourceData = sourceDynamic.get(col);
            same = compareCommonCol(data, sourceData);
        }

        compareResult.setSame(same);
        if (!same) {
            // On a difference the before/after values hold the "id" of the source and current
            // records, not the field values; the source record is treated as the before side.
            compareResult.setBeforeValue(String.valueOf(sourceDynamic.getLong("id")));
            compareResult.setAfterValue(String.valueOf(dynamicObject.getLong("id")));
        }

        return compareResult;
    }

    /**
     * Empty text gives null; other text goes to Long.valueOf, which throws NumberFormatException
     * when it is not a whole number.
     */
    public static Long getDataFromValue(String value) {
        return StringUtils.isEmpty(value) ? null : Long.valueOf(value);
    }

    /**
     * 比较多语文本字段是否相等
     *
     * @param val 值1
     * @param sourceVal 值2
     * @return 比较结果
     */
    public static boolean compareMulLangTextCol(ILocaleString val, ILocaleString sourceVal) {
        // Both empty counts as equal, exactly one empty as different; only when both have values
        // are the languages compared.
        if (ObjectUtils.isEmpty(val) && ObjectUtils.isEmpty(sourceVal)) {
            return true;
        } else if (!ObjectUtils.isEmpty(val) && !ObjectUtils.isEmpty(sourceVal)) {
            // The union of language keys from both sides is checked, so a language present on one
            // side only is compared against "".
            Set<String> mulLangType = new HashSet<>(4);
            mulLangType.addAll(val.keySet());
            mulLangType.addAll(sourceVal.keySet());
            for (String type : mulLangType) {
                // The "GLang" entry is skipped; {zh_CN:"A", GLang:"A"} against {zh_CN:"A"} is
                // equal.
                if (StringUtils.equals("GLang", type)) {
                    continue;
                }
                String sourceSubVal = sourceVal.getOrDefault(type, "");
                String subVal = val.getOrDefault(type, "");
                if (!subVal.equals(sourceSubVal)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     *  获取多语可展示文本的差异信息，以变化详情的方式进行记录
     *
     * @param bo 构建的变更信息对象
     * @param val 值1
     * @param sourceVal 值2
     */
    public static void getMulLangTextColDiff(PositionChangeDetailBo bo, ILocaleString val, ILocaleString sourceVal)  {
        // No null check here, so both values must be non-null before calling.
        Set<String> beforeDiffs = new HashSet<>(4);
        Set<String> afterDiffs = new HashSet<>(4);
        Set<String> mulLangType = new HashSet<>(4);
        mulLangType.addAll(val.keySet());
        mulLangType.addAll(sourceVal.keySet());
        for (String type : mulLangType) {
            if (!StringUtils.equals("GLang", type)) {
                String sourceSubVal = sourceVal.getOrDefault(type, "");
                String subVal = val.getOrDefault(type, "");
                // Only languages whose texts differ are recorded, each as text(language); before
                // {zh_CN:"A", en_US:"B"} and after {zh_CN:"A", en_US:"C"} give before "B(en_US)"
                // and after "C(en_US)".
                if (!subVal.equals(sourceSubVal)) {
                    if (!StringUtils.isEmpty(sourceSubVal)) {
                        beforeDiffs.add(sourceSubVal + "(" + type + ")");
                    }
                    if (!StringUtils.isEmpty(subVal)) {
                        afterDiffs.add(subVal + "(" + type + ")");
                    }
                }
            }
        }
        // The sets are hash sets, so with several changed languages the joined order is not fixed;
        // a language cleared on one side adds nothing to that side's text.
        bo.setBeforeValueDisplay(StringUtils.join(beforeDiffs.toArray(), ","));
        bo.setAfterValueDisplay(StringUtils.join(afterDiffs.toArray(), ","));
    }

    /**
     * 比较基础资料对象是否相等
     *
     * @param dynamicObject 值1
     * @param sourceDynamic 值2
     * @return 比较结果
     */
    public static boolean compareBaseDataCol(DynamicObject dynamicObject, DynamicObject sourceDynamic) {
        if (ObjectUtils.isEmpty(dynamicObject) && ObjectUtils.isEmpty(sourceDynamic)) {
            return true;
        } else if (!ObjectUtils.isEmpty(dynamicObject) && !ObjectUtils.isEmpty(sourceDynamic)) {
            // Keys are compared as strings, so 100L and "100" count as the same record; other
            // fields of the base data are ignored.
            return HRStringUtils.equals(String.valueOf(dynamicObject.getPkValue()), String.valueOf(sourceDynamic.getPkValue()));
        } else {
            return false;
        }
    }

    /**
     * 比较集合字段是否相等
     *
     * @param datas 值1
     * @param sourceDatas 值2
     * @return 比较结果
     */
    public static boolean compareDynaCollectCol(DynamicObjectCollection datas, DynamicObjectCollection sourceDatas) {
        if (ObjectUtils.isEmpty(datas) && ObjectUtils.isEmpty(sourceDatas)) {
            return true;
        } else if (!ObjectUtils.isEmpty(datas) && !ObjectUtils.isEmpty(sourceDatas)) {
            // Rows are keyed by "id"; Collectors.toMap throws IllegalStateException if two rows in
            // one collection share an id.
            Map<Object, DynamicObject> dataMap = (Map)datas.stream().collect(Collectors.toMap((dy) -> {
                return dy.getLong("id");
            }, (dy) -> {
                return dy;
            }));
            Map<Object, DynamicObject> sourceMap = (Map)sourceDatas.stream().collect(Collectors.toMap((dy) -> {
                return dy.getLong("id");
            }, (dy) -> {
                return dy;
            }));
            // Only row ids are compared, never row contents; equal sizes plus every current id
            // present in the source means equal.
            if (dataMap.size() != sourceMap.size()) {
                return false;
            } else {
                for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
                    DynamicObject sourceDy = sourceMap.get(entry.getKey());
                    if (ObjectUtils.isEmpty(sourceDy)) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * 比较日期字段是否相等
     *
     * @param data 值1
     * @param sourceData 值2
     * @return 比较结果
     */
    public static boolean compareDateCol(Date data, Date sourceData) {
        if (ObjectUtils.isEmpty(data) && ObjectUtils.isEmpty(sourceData)) {
            return true;
        } else if (!ObjectUtils.isEmpty(data) && !ObjectUtils.isEmpty(sourceData)) {
            // compareTo is zero only when both dates hold the same millisecond.
            return data.compareTo(sourceData) == 0;
        } else {
            return false;
        }
    }

    /**
     * 比较普通字段是否相等
     *
     * @param data 值1
     * @param sourceData 值2
     * @return 比较结果
     */
    public static boolean compareCommonCol(Object data, Object sourceData) {
        if (ObjectUtils.isEmpty(data) && ObjectUtils.isEmpty(sourceData)) {
            return true;
        } else if (!ObjectUtils.isEmpty(data) && !ObjectUtils.isEmpty(sourceData)) {
            // Values are compared by their string form, so Integer 1 and Long 1 are equal, while
            // BigDecimal 1.0 and 1 differ because their texts are "1.0" and "1".
            return HRStringUtils.equals(String.valueOf(data), String.valueOf(sourceData));
        } else {
            return false;
        }
    }

    /**
     * 字段比较的结果对象
     */
    public static class CompareResult {
        /**
         * Defaults to true; getCompareResult always overwrites it with the computed outcome.
         */
        private boolean same = true;
        private String propKey;
        private String propType;
        private String basedataPropCode;
        /**
         * Set only when same is false; it holds the source record's id as text.
         */
        private String beforeValue;
        /**
         * Set only when same is false; it holds the current record's id as text.
         */
        private String afterValue;

        public CompareResult() {
        }

        public String getPropKey() {
            return this.propKey;
        }

        public void setPropKey(String propKey) {
            this.propKey = propKey;
        }

        public String getPropType() {
            return this.propType;
        }

        public void setPropType(String propType) {
            this.propType = propType;
        }

        public String getBasedataPropCode() {
            return this.basedataPropCode;
        }

        public void setBasedataPropCode(String basedataPropCode) {
            this.basedataPropCode = basedataPropCode;
        }

        public String getBeforeValue() {
            return this.beforeValue;
        }

        public void setBeforeValue(String beforeValue) {
            this.beforeValue = beforeValue;
        }

        public String getAfterValue() {
            return this.afterValue;
        }

        public void setAfterValue(String afterValue) {
            this.afterValue = afterValue;
        }

        public boolean isSame() {
            return this.same;
        }

        public void setSame(boolean same) {
            this.same = same;
        }
    }
}
