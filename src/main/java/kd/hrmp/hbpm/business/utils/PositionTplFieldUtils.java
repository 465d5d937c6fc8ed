/*
 * Turns a serialized list of field-range entries into the set of field numbers that may be edited.
 * The single-argument overload loads every field template record, indexes them by id, and
 * delegates to the two-argument overload, which does the parsing and lookup.
 */
package kd.hrmp.hbpm.business.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionTplFieldRepository;

/**
 * 页面控制限制岗位字段可修改性
 */
public class PositionTplFieldUtils {


    /**
     * 读取系统现有的岗位字段模板配置，基于配置信息读取参数值，构造字段number集合
     * @param modifyFieldRange 序列化的参数值
     * @return 字段number集合
     */
    public static Set<String> buildCanEditFieldsByParamString(String modifyFieldRange) {
        DynamicObject[] fields = PositionTplFieldRepository.getInstance().queryAll();
        Map<Long,DynamicObject> idToFieldMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (DynamicObject field : fields) {
            idToFieldMap.put(field.getLong("id"),field);
        }
        return buildCanEditFieldsByParamString(modifyFieldRange,idToFieldMap);
    }


    /**
     * 基于参数值，构造字段number集合
     * @param modifyFieldRange 序列化的参数值
     * @param idToFieldMap 字段模板字段信息，以字段id为键
     * @return 字段number集合
     */
    public static Set<String> buildCanEditFieldsByParamString(String modifyFieldRange, Map<Long,DynamicObject> idToFieldMap) {
        Set<String> canEditFields = Sets.newHashSetWithExpectedSize(0);

        if (HRStringUtils.isNotEmpty(modifyFieldRange)) {
            // The string must be a JSON array. Each element is read as a JSON object.
            List<JSONObject> fieldRangeDataList = JSONObject.parseObject(modifyFieldRange,List.class);
            // A missing key defaults to 0L. Values are converted through String to Long, so
            // numeric strings and numbers both work, while a non-numeric value throws
            // NumberFormatException.
            List<Long> fieldRangeIds = fieldRangeDataList.stream().map(temp -> temp.getOrDefault("modifyfieldrange",0L))
                   .map(String::valueOf)
                   .map(Long::valueOf)
                   .collect(Collectors.toList());
           for (Long fieldRangeId : fieldRangeIds) {
               DynamicObject fieldDy = idToFieldMap.get(fieldRangeId);
               // Ids with no matching template record, including the 0 default, are skipped.
               // Because the result is a Set, duplicate numbers collapse.
               if (fieldDy != null) {
                   canEditFields.add(fieldDy.getString("number"));
               }
           }
        }
        return canEditFields;
    }
}
