/*
 * Pushes changes made to position templates into the positions that reference them. The
 * constructor map holds each template's state before the change. syncUpdatePosition keeps only
 * templates that have a prior state, whose org has the positiontplchangepos parameter on, and that
 * have at least one changed field in the syncable set. It then copies those fields into the linked
 * position versions. Non-effecting versions are saved through changePosition first. Current
 * effecting versions are saved next, and their resulting versions are stamped with a fixed change
 * type, operation and scene and with their source version id before afterSavePosition runs.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionChangeEventQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionTplFieldRepository;
import kd.hrmp.hbpm.business.utils.DynamicConvertUtils;
import kd.hrmp.hbpm.business.utils.PositionTplFieldUtils;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

/**
 * 岗位模板变更后，将变更字段同步到引用该模板的岗位
 */
public class PositionTplChangeSyncPosService {

  private static final Log LOG = LogFactory.getLog(PositionTplChangeSyncPosService.class);

  private static final String SPECIAL_TEXTCOL_JOBGRADERANGE = "jobgraderange";
  private static final String SPECIAL_TEXTCOL_JOBLEVELRANGE = "joblevelrange";
  private static final String SPECIAL_BIZCOL_POSITIONTYPE = "positiontype";

  /**
   * Template state before the change, keyed by template id. An empty map is read as an add scene
   * and nothing is synced. A template with no entry here is skipped.
   */
  private Map<Long, DynamicObject> oldDynMap;

  public PositionTplChangeSyncPosService(Map<Long, DynamicObject> oldDynMap) {
    this.oldDynMap = oldDynMap;
  }

  /**
   * Control runs through three stages: filter the templates, load and group their positions, then
   * assign fields and save in two batches. Each early return logs the reason.
   */
  public void syncUpdatePosition(DynamicObject[] positionTpls) {
    LOG.info("PositionTplChangeSyncPosService-start");
    if (ObjectUtils.isEmpty(oldDynMap)) {
      LOG.info("PositionTplChangeSyncPosService_end addnew_scene");
      return;
    }
    // Number list of every template field, and a field id to field record map. Both feed
    // getToFixFields, where the id map resolves the org's modifyfieldrange parameter.
    List<String> positiontplfields = PositionTplFieldRepository.getInstance().queryAllNumberListNew();
    Map<Long, DynamicObject> idToFieldMap = Arrays.stream(PositionTplFieldRepository.getInstance().queryAll())
        .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    Map<Long, DynamicObject> tplIdToDynMap = getToHandleTplDataMap(positionTpls, idToFieldMap, positiontplfields);
    Set<Long> tplIdSet = tplIdToDynMap.keySet();
    if (tplIdSet.size() == 0) {
      LOG.info("PositionTplChangeSyncPosService_end, tplsize = 0");
      return;
    }

    DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionByTplId(tplIdSet);
    if (positions.length == 0) {
      LOG.info("PositionTplChangeSyncPosService_end, posSize = 0");
      return;
    }

    // Positions are grouped by their template id, so each kept template only touches its own
    // positions.
    Map<Long, List<DynamicObject>> tplPositionMap = Arrays.stream(positions)
        .collect(Collectors.groupingBy(dyn -> dyn.getLong("positiontpl.id")));

    List<DynamicObject> toChangePosList = Lists.newArrayListWithExpectedSize(positions.length);
    List<DynamicObject> toChangeFuturePosList = Lists.newArrayListWithExpectedSize(positions.length);
    Date now = HRDateTimeUtils.getNowDate();
    // Maps each position's boid to the id of its version in effect, which the new version is made
    // from, and later becomes sourcevid.
    final Map<Long, Long> boToHisIdMap = new HashMap<>();
    tplIdToDynMap.forEach((tplId, tpl) -> {
      List<DynamicObject> positionList = tplPositionMap.getOrDefault(tplId, new ArrayList<>());
      // The same field list that qualified the template in getToHandleTplDataMap, recomputed here.
      // It includes the low and high sign fields for job grade and level ranges.
      List<String> numberList = getToFixFields(tpl, idToFieldMap, positiontplfields);
      for (final DynamicObject pos : positionList) {
        // To-be-effective versions for which dayBefore(bsed, now) holds are left untouched.
        if (HRStringUtils.equals(pos.getString("datastatus"),
            HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()) && HRDateTimeUtils
            .dayBefore(pos.getDate("bsed"), now)) {
          continue;
        }
        // 字段赋值
        setTplValueToPos(tpl, pos, numberList);
        // 当前生效版本的生效日期设为当前日期
        if (HRStringUtils.equals(pos.getString("datastatus"),
            HisModelDataStatusEnum.EFFECTING.getStatus()) && !HRDateTimeUtils
            .dayBefore(pos.getDate("bsled"), now)) {
          pos.set("bsed", now);
        }
        if (HRStringUtils.equals(pos.getString("datastatus"),
            HisModelDataStatusEnum.EFFECTING.getStatus())) {
          toChangePosList.add(pos);
          boToHisIdMap.put(pos.getLong("boid"), pos.getLong("id"));
        } else {
          toChangeFuturePosList.add(pos);
        }
      }
    });
    // Non-effecting versions are changed first and their returned versions are not used further.
    if (toChangeFuturePosList.size() > 0) {
      IPositionHrServiceApplication.getInstance()
          .changePosition(toChangeFuturePosList.toArray(new DynamicObject[0]));
    }
    if (toChangePosList.size() > 0) {
      DynamicObject[] afterVersions = IPositionHrServiceApplication.getInstance()
          .changePosition(toChangePosList.toArray(new DynamicObject[0]));
      PositionChangeEventQueryRepository instance = PositionChangeEventQueryRepository.getInstance();
      // Change type, operation and scene are all looked up by the same id, 1020, and shared by
      // every resulting version.
      DynamicObject changeType = instance.queryChangeType(1020L);
      DynamicObject changeOperationDy = instance.queryChangeOperation(1020L);
      DynamicObject changeSceneDy = instance.queryChangeScene(1020L);
      for (final DynamicObject afterVersion : afterVersions) {
        afterVersion.set("changetype", changeType);
        afterVersion.set("changeoperate", changeOperationDy);
        afterVersion.set("changescene", changeSceneDy);
        // Links each new version back to the version it came from through boid. The result is null
        // if the boid was never recorded.
        afterVersion.set("sourcevid", boToHisIdMap.get(afterVersion.getLong("boid")));
      }
      IPositionHrServiceApplication.getInstance()
          .afterSavePosition(afterVersions);
    }

    LOG.info("PositionTplChangeSyncPosService_end");
  }

  /**
   * Copies each listed field that exists on both objects. A null positiontype on the template is
   * never copied, so a position always keeps its own type.
   */
  private void setTplValueToPos(DynamicObject tpl, DynamicObject pos, List<String> numberList) {
    for (String number : numberList) {
      // 类型字段不能删除
      if (HRStringUtils.equals(number, SPECIAL_BIZCOL_POSITIONTYPE)
          && tpl.getDynamicObject(SPECIAL_BIZCOL_POSITIONTYPE) == null) {
        continue;
      }
      if (tpl.containsProperty(number) && pos.containsProperty(number)) {
        pos.set(number, tpl.get(number));
      }
    }
  }

  private Map<Long, DynamicObject> getToHandleTplDataMap(DynamicObject[] positionTpls,
      Map<Long, DynamicObject> idToFieldMap, List<String> positiontplfields) {
    List<Long> buIdList = Arrays.stream(positionTpls).map(dyn -> dyn.getLong("org.id")).collect(Collectors.toList());
    // Parameters come back keyed by the org id as a string, which is why the org id is read with
    // getString further down.
    Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(buIdList);
    Map<Long, DynamicObject> tplIdToDynMap = Maps.newHashMapWithExpectedSize(positionTpls.length);
    DynamicConvertUtils dynamicCompareUtils = new DynamicConvertUtils(null);
    for (DynamicObject dyn : positionTpls) {
      long id = dyn.getLong("id");
      DynamicObject oldDyn = oldDynMap.get(id);
      if (oldDyn == null) {
        continue;
      }
      String orgId = dyn.getString("org.id");
      Map<String, Object> parameterMap = batchParameter.getOrDefault(orgId, new HashMap<>());
      // 设置页开启判断
      boolean openTplChangePos = (boolean) parameterMap.getOrDefault("positiontplchangepos", false);
      if (!openTplChangePos) {
        continue;
      }
      // Only the keys of properties that differ between the new and old template are kept.
      List<DynamicConvertUtils.CompareResult> compareResults = dynamicCompareUtils
          .compareAndGetAllDiffCol(dyn, oldDyn);
      List<String> changedFields = compareResults.stream()
          .filter(r -> !r.isSame())
          .map(r -> r.getPropKey())
          .collect(Collectors.toList());

      List<String> toFixFields = getToFixFields(dyn, idToFieldMap, positiontplfields);
      // Narrows the changes to syncable fields. Example: changed {name, positiontype}, syncable
      // {positiontype, jobgraderange}, and the template's positiontype is null. The list becomes
      // {positiontype}, then empty after the removal below, so the template is not handled.
      changedFields.retainAll(toFixFields);
      // 类型字段不能删除
      if (changedFields.contains(SPECIAL_BIZCOL_POSITIONTYPE)
          && dyn.getDynamicObject(SPECIAL_BIZCOL_POSITIONTYPE) == null) {
        changedFields.remove(SPECIAL_BIZCOL_POSITIONTYPE);
      }
      if (changedFields.size() != 0) {
        LOG.info("PositionTplChangeSyncPosService_id:{}_changefields:{}", id, changedFields);
        tplIdToDynMap.put(id, dyn);
      }
    }
    return tplIdToDynMap;
  }

  /**
   * Starts from all template field numbers and removes the set that getNotFillFields returns.
   * Whenever the jobgraderange or joblevelrange number survives, the matching low and high sign
   * fields from JobLevelGradeTextEnum are appended.
   */
  private List<String> getToFixFields(DynamicObject tpl, Map<Long, DynamicObject> idToFieldMap,
      List<String> positiontplfields) {
    Set<String> notFillNumberList = getNotFillFields(tpl, idToFieldMap);
    List<String> numberList = new ArrayList<>(positiontplfields);
    numberList.removeAll(notFillNumberList);
    if (numberList.contains(SPECIAL_TEXTCOL_JOBGRADERANGE)) {
      numberList.add(JobLevelGradeTextEnum.GRADE.getLowSign());
      numberList.add(JobLevelGradeTextEnum.GRADE.getHighSign());
    }
    if (numberList.contains(SPECIAL_TEXTCOL_JOBLEVELRANGE)) {
      numberList.add(JobLevelGradeTextEnum.LEVEL.getLowSign());
      numberList.add(JobLevelGradeTextEnum.LEVEL.getHighSign());
    }
    return numberList;
  }

  /**
   * Reads modifyfieldrange for the template's org and converts it with
   * buildCanEditFieldsByParamString. The resulting set is what getToFixFields removes from the
   * full list.
   */
  private Set<String> getNotFillFields(DynamicObject tpl, Map<Long, DynamicObject> idToFieldMap) {
    long buId = tpl.getLong("org.id");
    String modifyFieldRange = (String) SystemParamHelper.getParameter("modifyfieldrange", buId);
    return PositionTplFieldUtils.buildCanEditFieldsByParamString(modifyFieldRange, idToFieldMap);
  }
}
