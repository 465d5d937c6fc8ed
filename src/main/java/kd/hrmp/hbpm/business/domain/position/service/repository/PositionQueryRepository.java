/*
 * Reads and writes position records of the hbpm_positionhr entity, with each public method
 * building QFilter conditions and passing them to one shared HRBaseServiceHelper. Records are
 * versioned: a boid groups the rows of one position, iscurrentversion "1" marks the current row,
 * and "0" marks dated history versions bounded by bsed and bsled, whose datastatus separates
 * effecting from to-be-effective versions. The history-version lookups share one private filter
 * builder, so they select versions in the same way. The class is a lazily created singleton that
 * holds no state besides its two helpers; the second helper serves only the future-position save.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.EventOperateEnums;

public class PositionQueryRepository {

    /**
     * Backs every query and the main save; the helper below targets the future-position entity
     * instead.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
    private HRBaseServiceHelper futureServiceHelper = new HRBaseServiceHelper("hbpm_position_future");

    private PositionQueryRepository(){}
    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that happen exactly once, even when several threads call it first.
     */
    private static class PositionQueryInstance {
        private static PositionQueryRepository INSTANCE = new PositionQueryRepository();
    }
    public static PositionQueryRepository getInstance(){
        return PositionQueryInstance.INSTANCE;
    }

    public DynamicObject generateEmptyDynamicObject(){
        return serviceHelper.generateEmptyDynamicObject();
    }

    /**
     * Matches row ids of any version, so history and current rows can both come back, and full
     * objects are loaded rather than selected columns.
     */
    public DynamicObject[] queryPositionsById(List<Long> ids){
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    /**
     * Keyed by boid instead of id, so every stored version of each position is returned.
     */
    public DynamicObject[] queryPositionsByBoid(Collection<Long> boids){
        QFilter boidFilter = new QFilter("boid", "in", boids);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{boidFilter});
    }

    /**
     * 根据岗位ID 获取岗位启用日期
     * @param positionIdList 岗位ID
     * @return 岗位ID及启用日期
     */
    public DynamicObject[] queryPositionFirstBsed(List<Long> positionIdList){
        // Only the current-version row of each id is read, so an id that belongs to a history
        // version yields nothing.
        QFilter idFilter = new QFilter("id", "in", positionIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        String field = "id, firstbsed";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter, iscurrentVersionFilter});
    }

    /**
     * 根据职务ID 获取 岗位
     * @param jobIdList 职务ID
     * @return 非标准岗位
     */
    public DynamicObject[] queryPositionListByJobId(List<Long> jobIdList){
        QFilter jobFilter = new QFilter("job", "in", jobIdList);
        // Limits the result to non-standard positions; no version filter is applied, so history
        // rows of the matching jobs are returned as well.
        jobFilter.and(new QFilter("isstandardpos", "=", "0"));
        String field = "adminorg,id,number,name, parent, positiontype,highjoblevel,lowjoblevel,highjobgrade,lowjobgrade,enable,status, isleader,job,establishmentdate";
        return serviceHelper.query(field, new QFilter[]{jobFilter});
    }

    /**
     * 查询岗位指定日期的历史记录
     * @param positionIdList 岗位BOID
     * @param date 生效日期
     * @return 岗位历史数据DynamicObject[]
     */
    public DynamicObject[] queryPositionHisInfo(List<Long> positionIdList, Date date) {

        // This method and queryPositionHisId share the same version selection, so for the same
        // boids and date they return the same rows with different columns.
        QFilter[] hisVersionQFilter = this.positionHisVersionQFilter(positionIdList, date);

        String field = "id, boid, number,name, adminorg, parent, establishmentdate, positiontype, positiontype.ismanagetype," +
                " countryregion, city, workplace, isleader, description, posorientation, posduty, posstandard, diplomareq, " +
                "agereq, knowledgereq, skillreq, abilityreq, experiencereq, jobscm, job,job.name, job.jobseq, job.jobfamily, " +
                "job.jobclass, lowjoblevel, highjoblevel, lowjobgrade, highjobgrade";

        return serviceHelper.queryOriginalArray(field, hisVersionQFilter);

    }
    /**
     * 查询岗位指定日期的历史记录ID、BID
     * @param positionIdList 岗位BOID
     * @param date 生效日期
     * @return 历史记录ID、BOID
     */
    public DynamicObject[] queryPositionHisId(List<Long> positionIdList, Date date) {

        QFilter[] hisVersionQFilter = this.positionHisVersionQFilter(positionIdList, date);
        String field = "id, boid";
        return serviceHelper.queryOriginalArray(field, hisVersionQFilter);
    }

    /**
     * Selects history versions (iscurrentversion "0") of the given boids whose datastatus is
     * effecting or to-be-effective. With a date, it also requires bsed <= date <= bsled, with both
     * bounds inclusive and both compared with the same truncated date, so a version starting or
     * ending on that date still matches. A null date skips the range and returns every such
     * version.
     */
    private QFilter[] positionHisVersionQFilter (List<Long> positionIdList, Date date){
        QFilter boidFilter = new QFilter("boid", "in", positionIdList);
        QFilter datastatusFilter = new QFilter("datastatus", "in",
                new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter qFilter = boidFilter.and(datastatusFilter).and(iscurrentVersionFilter);
        if (date != null){
            QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date));
            QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date));
            qFilter.and(bsedFilter).and(bsledFilter);
        }
        return new QFilter[]{qFilter};
    }

    /**
     * Reads each row id's boid and date range without any version, status or deletion filter.
     */
    public DynamicObject[] queryPositionFId(List<Long> ids){
        QFilter idFilter = new QFilter("id", "in", ids);
        String field = "id, boid, name, number, bsed, bsled";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter});
    }

    public DynamicObject[] queryPositionByNumbers(Set<String> numbers){
        QFilter numberFilter = new QFilter("number", "in", numbers);
        // Numbers are matched only against current-version rows.
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        String field = "id, adminorg.id, name, number,positiontype.id, parent,parent.id, establishmentdate, bsed, firstbsed, boid";
        return serviceHelper.queryOriginalArray(field, new QFilter[]{numberFilter, isCurrentVersionFilter});
    }

    /**
     * The caller supplies the column list; only current-version rows of the boids are returned.
     */
    public DynamicObject[] queryPositionByBOID(Set<Long> boidSet,String selectFields){
        QFilter boidFilter = new QFilter("boid", "in", boidSet);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{boidFilter, isCurrentVersionFilter});
    }

    /**
     * 根据岗位boId 获取下属岗位数量
     * @param positionBoIds 岗位BOID
     * @param bsed 查询日期
     * @return 岗位BOID与下属岗位数量
     */
    public Map<Long,Integer> queryLowPositionCount(List<Long> positionBoIds, Date bsed){
        // Every input boid becomes a key, with 0 when nothing matches, so callers never find a
        // missing entry.
        Map<Long, Integer> lowPositionCountMap = Maps.newHashMapWithExpectedSize(positionBoIds.size());
        // Input boids are compared with the parent reference of the candidate sub-positions.
        QFilter parentFilter = new QFilter("parent", "in", positionBoIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "0");
        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
        // Counts only enabled history versions of sub-positions that are effecting or
        // to-be-effective and whose bsed..bsled range covers the truncated bsed.
        QFilter dateFilter = new QFilter("bsed", "<=",HRDateTimeUtils.truncateDate(bsed)).and(
            new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(bsed)));
        dateFilter.and("enable","=","1");
        DynamicObject[] result = serviceHelper.query("boid,id,adminorg,parent.id, number,name,enable,bsed,bsled",
            new QFilter[]{parentFilter,currentFilter, dataStatusFilter,dateFilter});
        Map<Long, List<DynamicObject>> lowPositionMap = Maps.newHashMapWithExpectedSize(16);
        if(!PositionUtils.isArrayEmpty(result)){
            // Groups the rows by parent.id. For example, boids [A, B] with three matching rows
            // whose parent.id is A give one group A of three rows and no group for B, which the
            // loop below turns into A=3, B=0.
            lowPositionMap = Arrays.stream(result).collect(Collectors.groupingBy(map-> (Long)map.get("parent.id")));
        }

        for (Long positionBoId : positionBoIds) {
            List<DynamicObject> dynamicObjects = lowPositionMap.get(positionBoId);
            if(CollectionUtils.isEmpty(dynamicObjects)){
                lowPositionCountMap.put(positionBoId, 0);
            }else {
                lowPositionCountMap.put(positionBoId, dynamicObjects.size());
            }
        }
        return lowPositionCountMap;
    }
    /**
     * 查询指定管理范围的可用岗位总数
     * @param permResult 管理范围权限代入
     * @param orgPermOrg 组织权限
     * @return 可用岗位总数
     */
    public int getAllEnablePositionCountByPerm(AuthorizedOrgResult permResult, HasPermOrgResult orgPermOrg){

        // Counts current-version, enabled, non-standard positions.
        QFilter rootFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1"); // 启用
        QFilter isStdPositionFilter = new QFilter("isstandardpos", "=", "0");
        rootFilter.and(enableFilter).and(isStdPositionFilter);

        // There are two independent permission scopes: permResult limits adminorg and orgPermOrg
        // limits org. A scope with full permission adds no condition, so when both are full, every
        // such position is counted.
        if (!permResult.isHasAllOrgPerm()) {
            QFilter adminOrgFilter = new QFilter("adminorg", "in" , permResult.getHasPermOrgs());
            rootFilter.and(adminOrgFilter);
        }

        if (!orgPermOrg.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org", "in" , orgPermOrg.getHasPermOrgs());
            rootFilter.and(orgFilter);
        }

        // Counts by entity name through count instead of loading rows.
        return serviceHelper.count("hbpm_positionhr", rootFilter.toArray());
    }

    /**
     * 根据上级岗位ID 获取下级岗位
     * @param positionIds 上级岗位ID
     * @return 下级岗位
     */
    public DynamicObject[] querySubPositions(List<Long> positionIds) {
        // Only enabled current-version children are returned; datastatus is included so that
        // callers can tell their status.
        QFilter positionQFilter = new QFilter("parent.id", "in", positionIds);
        QFilter isCurrentVersionQFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        return serviceHelper.query("id, parent, datastatus",
                new QFilter[]{positionQFilter, enableQFilter, isCurrentVersionQFilter});
    }

    /**
     * 查询下级未来版本的岗位数据
     * @param positionIds 岗位主数据ID
     * @return id, boid,parent.id 主数据ID
     */
    public DynamicObject[] querySubPositionsFutureVersion(Collection<Long> positionIds) {
        // There is no iscurrentversion filter: any non-deleted row in to-be-effective status under
        // the given parents is returned, and bsed shows when it takes effect.
        QFilter positionQFilter = new QFilter("parent.id", "in", positionIds);
        positionQFilter.and(new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()));
        positionQFilter.and(new QFilter("isdeleted", "=", "0"));
        return serviceHelper.queryOriginalArray("id,boid,parent.id, datastatus, name, bsed", positionQFilter.toArray());
    }

    public DynamicObject[] queryPositionsPropsByIds(String queryProps, Set<Long> ids) {
        QFilter idFilter = new QFilter("id", "in" , ids);
        return serviceHelper.query(queryProps, new QFilter[]{idFilter});
    }

    /**
     * 根据岗位ID 获取 岗位详细信息
     * @param id 岗位ID
     * @return 岗位详细信息
     */
    public DynamicObject queryDataById(Long id) {
        // Loads the complete record of a single row id, whatever its version.
        QFilter qFilter = new QFilter("id", "=" , id);
        return serviceHelper.loadDynamicObject(qFilter);
    }

    /**
     * 根据boId获取除当前外版本（极早版本和日常版本），去获取该岗位启用失效的时间段
     * @param boId 岗位BOID
     * @param selectFields 查询字段
     * @return 按生效日期倒序的岗位版本
     */
    public DynamicObject[] queryPositionEnableEffectVersionByBoId(long boId, String selectFields) {
        // Only effecting history versions are listed, newest bsed first, so the first element is
        // the latest effective version of the position.
        QFilter boidFilter =  new QFilter("boid", "=" , boId);
        QFilter dataStatusFilter =  new QFilter("datastatus", "=" , HisModelDataStatusEnum.EFFECTING.getStatus());
        QFilter isCurrentVersionFilter =  new QFilter("iscurrentversion", "=" , "0");
        return serviceHelper.query(selectFields, new QFilter[]{boidFilter, dataStatusFilter, isCurrentVersionFilter}, "bsed desc");
    }

    /**
     * 根据岗位版本ID ，获取当前岗位版本信息
     * @param id 岗位版本ID
     * @param selectFields 查询字段
     * @return 岗位版本信息
     */
    public DynamicObject queryPositionVersionById(long id, String selectFields) {
        QFilter idFilter =  new QFilter("id", "=" , id);
        return serviceHelper.queryOne(selectFields, new QFilter[]{idFilter});
    }

    /**
     * Uses the same version selection as queryPositionHisInfo with caller-chosen columns; a null
     * searchDate returns all effecting and to-be-effective history versions.
     */
    public DynamicObject[] queryPositionVersionInfo(List<Long> positionIds, Date searchDate, String selectFields) {
        QFilter[] hisVersionQFilter = this.positionHisVersionQFilter(positionIds, searchDate);
        return serviceHelper.queryOriginalArray(selectFields, hisVersionQFilter);
    }

    public DynamicObject[] queryPositionParentByIds(List<Long>  ids){
        QFilter idFilter =  new QFilter("id", "in" , ids);
        return serviceHelper.queryOriginalArray("id,boid,parent", new QFilter[]{idFilter});
    }

    /**
     * Returns every row of the boid, with no version, status or deletion filter.
     */
    public DynamicObject[] queryAllHisData(Long boId){
        QFilter boidFilter =  new QFilter("boid", "=" , boId);
        return serviceHelper.query("id,boid,establishmentdate,firstbsed", new QFilter[]{boidFilter});
    }

    /**
     * Saves through the main entity helper; future records go through saveOrUpdateFutureDy
     * instead.
     */
    public void saveData(DynamicObject[] dynamicObjects){
        serviceHelper.save(dynamicObjects);
    }

    /**
     * 查询岗位的极早版本和日常版本
     * @param positionBoIds 岗位BOID
     * @return boid, bsed
     */
    public DynamicObject[] queryPositionFutureVersion(List<Long> positionBoIds){
        QFilter isCurrentFilter =  new QFilter("iscurrentversion", "=" , "0");
        QFilter boidFilter =  new QFilter("boid", "in" , positionBoIds);
        // The literal "0" is compared with datastatus directly rather than through
        // HisModelDataStatusEnum, and rows must also be non-deleted history versions.
        QFilter dataStatusFilter =  new QFilter("datastatus", "=" , "0");
        QFilter isdeletedFilter =  new QFilter("isdeleted", "=" , "0");
        return serviceHelper.queryOriginalArray("boid,bsed", new QFilter[]{isCurrentFilter, boidFilter, dataStatusFilter, isdeletedFilter});
    }

    public DynamicObject[] queryCurrentVersionJobLevelAndJobGrade(List<Long> positionIdList) {
        QFilter boidFilter = new QFilter("boid", "in", positionIdList);
        QFilter datastatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus());
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        // Current version in effecting status; the job level and grade scheme ids and numbers come
        // back as flattened columns such as joblevelscm.number.
        QFilter[] qFilter = {boidFilter.and(datastatusFilter).and(iscurrentVersionFilter)};
        String field = "id, datastatus, boid," +
                "joblevelscm.id,joblevelscm.number," +
                "jobgradescm.id,jobgradescm.number, " +
                "lowjoblevel.id, highjoblevel.id, lowjobgrade.id, highjobgrade.id," +
                "job.id";

        return serviceHelper.queryOriginalArray(field, qFilter);
    }

    public DynamicObject[] queryEnablePositionByJobId(List<Long> jobIdList) {
        QFilter jobFilter = new QFilter("job", "in", jobIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        // Returns only the row id and job id of enabled current-version positions, for callers
        // that map jobs to their positions.
        String field = "id, job.id";
        return serviceHelper.query(field, new QFilter[]{jobFilter, iscurrentVersionFilter, enableQFilter});
    }
    /**
     * 获取当前生效的岗位
     */
	public DynamicObject[] queryCurEffectingPosition(List<Long> positionIds,String selectProperties) {

        QFilter boIdFilter = new QFilter("boid", "in", positionIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus());
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        // Besides being the effecting current version, the row must already have started, with
        // bsed no later than the present moment from HRDateTimeUtils.getNowDate.
        QFilter effStartDatedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.getNowDate());

        return serviceHelper.query(selectProperties, new QFilter[]{boIdFilter, dataStatusFilter, isCurrentVersionFilter, effStartDatedFilter});

	}

    public Set<String> getPositionAllFields(){
        // Reads the hbpm_positionhr metadata and returns the field keys of that entity only; other
        // entities listed by getAllEntities are left out. PositionTplFieldRepository intersects
        // template fields with this set.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("hbpm_positionhr");
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        return entityTypeMap.get("hbpm_positionhr").getFields().keySet();
    }

    public DynamicObject[] queryPositionByTplId(Set<Long> tplIdList) {
        // Loads full history versions, effecting or to-be-effective, of positions created from the
        // given templates.
        QFilter tplFilter = new QFilter("positiontpl","in",tplIdList);
        QFilter isCurrentFilter = new QFilter("iscurrentversion","=","0");
        QFilter dataStatusFilter = new QFilter("datastatus","in",new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{tplFilter,isCurrentFilter,dataStatusFilter});
    }

    /**
     * For each boid in the map, finds the newest non-standard history version whose bsed is on or
     * before the mapped date.
     */
    public Map<Long, DynamicObject> queryPositionHisVersionBSled(Map<Long, Date> boIdAndBSedMap) {
        // An empty map returns null rather than an empty map.
        if (CollectionUtils.isEmpty(boIdAndBSedMap))return null;
        Set<Long> boIdSet = boIdAndBSedMap.keySet();
        Map<Long, DynamicObject> boIdToHisVersionMap = Maps.newHashMapWithExpectedSize(boIdSet.size());
        // A new helper on the same entity shadows the field for this query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // Rows arrive in descending bsed order, which the loop below relies on to keep the newest
        // qualifying version.
        DynamicObject[] dynamicObjects = serviceHelper.query("boid, bsed,id,bsled,parent,enable,datastatus,isleader",
                new QFilter[]{new QFilter("datastatus", "in",
                        new String[]{HisModelDataStatusEnum.TO_BE_EFFECT.getStatus(),
                                HisModelDataStatusEnum.EFFECTING.getStatus()}),
                        new QFilter("boid", "in", boIdSet),
                        new QFilter("isstandardpos", "=", "0"),
                        new QFilter("iscurrentversion", "=", "0")}, "bsed desc");
        for (DynamicObject positionHisVersion : dynamicObjects) {
            Date bsed = positionHisVersion.getDate("bsed");
            Long boid = positionHisVersion.getLong("boid");
            // Once a boid has a stored version, older rows are skipped. For example, with versions
            // whose bsed is D3 > D2 > D1 and a mapped date between D2 and D3, D3 is passed over
            // because the date is before it, D2 is stored, and D1 is skipped here. A boid with no
            // version starting by its date gets no entry.
            if (null != boIdToHisVersionMap.get(boid)) continue;
            if (!boIdAndBSedMap.get(boid).before(bsed)) {
                boIdToHisVersionMap.put(boid, positionHisVersion);
            }
        }
        return boIdToHisVersionMap;
    }

    /**
     * Input values are matched against id, and the map goes from each row id to its sourcevid.
     */
    public Map<Long, Long> getBoToLatestHisIdMap(List<Long> boidList){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter filter = new QFilter("id", "in", boidList);
        DynamicObject[] positionbos = helper.query("id,sourcevid", new QFilter[]{filter});
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        return Arrays.stream(positionbos).
                collect(Collectors.toMap(dyn -> dyn.getLong("id"),
                        dyn -> dyn.getLong("sourcevid"))
                );

    }

    public Set<Long> existSubPosPosition(Set<Long> boidSet){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter filter = new QFilter("parent", "in", boidSet);
        DynamicObject[] subPositions = helper.query("parent.id", new QFilter[]{filter});
        // Returns the input boids that are the parent of at least one row, of any version or
        // status, and drops rows whose parent.id is 0.
        return Arrays.stream(subPositions).filter(dyn -> dyn.getLong("parent.id") != 0).
                map(dyn -> dyn.getLong("parent.id")).collect(Collectors.toSet());

    }

    /**
     * 判断是否有岗位数据
     * @return 是否存在非标准岗位
     */
    public boolean existPosData(){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        return helper.isExists(new QFilter("isstandardpos", "=", "0"));
    }

    /**
     * 判断是否有标准岗位数据
     * @return 是否存在标准岗位
     */
    public boolean existStdPosData(){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        return helper.isExists(new QFilter("isstandardpos", "=", "1"));
    }

    /**
     * 根据组织bid查询主组织下的岗位bo数据
     */
    public DynamicObject[] queryPositionBoOfAdminorg(List<Long> adminorgIdList) {
        // Loads full current-version records of positions under the given administrative
        // organisations.
        QFilter iscurrentversionQfilter = new QFilter("iscurrentversion", "=", "1");
        QFilter adminorgQfilter = new QFilter("adminorg", "in", adminorgIdList);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{iscurrentversionQfilter, adminorgQfilter});
    }

    public boolean existPosDataById(long id){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        return helper.isExists(new QFilter("id", "=", id));
    }

    public DynamicObject[] queryFieldsByIdList(String selectFields,List<Long> idsList) {
        QFilter idFilter = new QFilter("id", "in", idsList);
        // The six listed columns are always appended to the caller's list, so selectFields must be
        // a non-empty field list for the joined string to stay well formed.
        return serviceHelper.load(selectFields+",boid, positiontpl,lowjoblevel,highjoblevel,lowjobgrade,highjobgrade", new QFilter[]{idFilter});
    }

    public void saveOrUpdateFutureDy(DynamicObject[] dynamicObjects) {
        // Writes to hbpm_position_future rather than the main entity.
        futureServiceHelper.save(dynamicObjects);
    }

    public DynamicObject[] queryPositionInfoByBoId(String selectFields, List<Long> positionIds, String orderBy) {
        // Selects current, non-standard positions whose status is "C" and whose datastatus equals
        // the EventOperateEnums effecting-before-change value, in the order the caller asks for.
        QFilter qfilter = new QFilter("iscurrentversion", "=", "1");
        qfilter.and("boid", "in", positionIds);
        qfilter.and("status", "=", "C");
        qfilter.and("datastatus", "in", new String[]{EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue()});
        qfilter.and("isstandardpos", "=", "0");
        return serviceHelper.query(selectFields, new QFilter[]{qfilter}, orderBy);
    }

    public DynamicObject[] queryPositionByAdminorg(QFilter otherFilter,Long orgBoId){
        QFilter iscurrentversionQfilter = new QFilter("iscurrentversion", "=", "1");
        // Applies the same conditions as queryPositionInfoByBoId, but for one administrative
        // organisation; a non-null otherFilter is added to them, and full records are loaded.
        QFilter qfilter = new QFilter("adminorg", "in", Collections.singletonList(orgBoId));
        qfilter.and("status", "=", "C");
        qfilter.and("datastatus", "in", new String[]{EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue()});
        qfilter.and("isstandardpos", "=", "0");
        if (otherFilter != null) {
            qfilter.and(otherFilter);
        }
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{iscurrentversionQfilter, qfilter});

    }
}
