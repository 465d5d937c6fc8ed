/*
 * Turns stored change-detail rows into display objects. Each row becomes a PositionChangeDetailBo
 * holding both the raw before/after strings and the ids parsed from them. Property keys and ids
 * are grouped by changed entity, so each entity needs one query loading only those columns for
 * only those ids. The results are indexed by id and attached to each bo as before/after objects.
 * Each bo is then formatted using the entity's property metadata, which is cached per entity in
 * propsMap for the life of this instance.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailBo;
import kd.hrmp.hbpm.business.domain.position.models.PositionChangeDetailBo;
import kd.hrmp.hbpm.business.domain.position.service.IChangeDetailDisplayService;
import kd.hrmp.hbpm.business.domain.position.service.repository.CommonQueryRepository;
import kd.hrmp.hbpm.business.utils.DynamicConvertUtils;

/**
 * descripiton 岗位变更履历展现服务实现
 *
 */
public class PositionChangeDetailDisplayServiceImpl implements IChangeDetailDisplayService {

	/**
	 * Cache from entity code to a map of property name to property, filled lazily by
	 * getMainEntityProps; entries are never removed.
	 */
	private Map<String, Map<String, IDataEntityProperty>> propsMap = new NullableConcurrentHashMap<>(16, true);

	/**
	 * description 岗位变更详情对象构建
	 *
	 */
	@Override
	public List<ChangeDetailBo> buildChangeDetail(List<DynamicObject> detailInfos) {

		// 变更详情,获取主数据变更岗位详情
		if (detailInfos != null && detailInfos.size() > 0) {

			// Parsing happens first because the grouping below needs the parsed ids.
			List<PositionChangeDetailBo> results = buildChangeDetailBos(detailInfos);

			// 构建查询信息
			Map<String, Set<String>> queryInfo = new HashMap<>(4);
			Map<String, Set<Long>> queryConditionInfo = new HashMap<>(detailInfos.size());
			for (PositionChangeDetailBo bo : results) {
				String changeEntity = bo.getChangEntity();
				String propKey = bo.getPropKey();
				// The set is put back on every pass; re-putting an existing set is harmless and
				// covers the newly created case.
				Set<String> propKeys = queryInfo.get(changeEntity);
				if (propKeys == null) {
					propKeys = new HashSet<>(4);
				}
				propKeys.add(propKey);
				queryInfo.put(changeEntity, propKeys);

				Set<Long> conditions = queryConditionInfo.get(changeEntity);
				if (conditions == null) {
					conditions = new HashSet<>(4);
				}
				Long beforeValueId = bo.getBeforeValueId();
				// Only positive ids become query conditions. A value that parses to null or 0,
				// such as a plain text value, adds nothing.
				if (beforeValueId != null && beforeValueId > 0L) {
					conditions.add(beforeValueId);
				}
				Long afterValueId = bo.getAfterValueId();
				if (afterValueId != null && afterValueId > 0L) {
					conditions.add(afterValueId);
				}
				queryConditionInfo.put(changeEntity, conditions);
			}
			// 查询后置值,前置值
			Map<String, DynamicObject[]> datas = new HashMap<>(16);
			for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
				String entityCode = entry.getKey();
				Set<String> queryCols = entry.getValue();
				Set<Long> conditions = queryConditionInfo.get(entityCode);
				// Entities whose rows carried no usable ids are not queried. Their bos get no
				// value objects and no display formatting.
				if (conditions != null && conditions.size() > 0) {
					DynamicObject[] queryDatas = CommonQueryRepository.getInstance()
							.loadColsInfoById(entityCode, queryCols, conditions);
					if (queryDatas != null && queryDatas.length > 0) {
						datas.put(entityCode, queryDatas);
					}
				}
			}

			// 构建bo信息
			buildDisplayInfo(results, datas);
			return ChangeDetailBo.buildBos(results);
		}

		// Null or empty input yields null, not an empty list.
		return null;
	}

	/**
	 * description 构建变更履历domain对象-
	 *
	 */
	private List<PositionChangeDetailBo> buildChangeDetailBos(List<DynamicObject> diffInfos) {
		List<PositionChangeDetailBo> bos = new ArrayList<>(diffInfos.size());
		for (DynamicObject dynamicObject : diffInfos) {
			PositionChangeDetailBo bo = new PositionChangeDetailBo();
			bo.setDetailId(dynamicObject.getLong("id"));
			bo.setPropKey(dynamicObject.getString("propkey"));
			bo.setBeforeValue(dynamicObject.getString("beforevalue"));
			bo.setAfterValue(dynamicObject.getString("aftervalue"));
			bo.setChangEntity(dynamicObject.getString("changentity"));
			// Both the raw string and the parsed id are kept: the string for display, the id for
			// the lookup query.
			bo.setBeforeValueId(DynamicConvertUtils.getDataFromValue(dynamicObject.getString("beforevalue")));
			bo.setAfterValueId(DynamicConvertUtils.getDataFromValue(dynamicObject.getString("aftervalue")));
			bos.add(bo);
		}
		return bos;
	}

	/**
	 * description 构建前端展现的展现信息
	 *
	 */
	private List<PositionChangeDetailBo> buildDisplayInfo(List<PositionChangeDetailBo> bos,
														  Map<String, DynamicObject[]> datas) {
		// Returns null when nothing was queried. In that case the bos are left unformatted but are
		// still returned by the caller.
		if (bos != null && bos.size() > 0 && datas != null && datas.size() > 0) {
			Map<String, Map<Long, DynamicObject>> dataMap = new HashMap<>(datas.size());
			for (Map.Entry<String, DynamicObject[]> entry : datas.entrySet()) {
				String entityCode = entry.getKey();
				Map<Long, DynamicObject> dataById = Arrays.stream(entry.getValue())
						.collect(Collectors.toMap(data -> data.getLong("id"), v1 -> v1, (v1, v2) -> v2));
				dataMap.put(entityCode, dataById);
			}
			for (PositionChangeDetailBo bo : bos) {
				String changeEntity = bo.getChangEntity();
				Map<Long, DynamicObject> queryData = dataMap.get(changeEntity);
				// Bos for entities with no query results keep their raw values and skip
				// setDisplayInfo.
				if (queryData == null) {
					continue;
				}
				// A null or unmatched id simply leaves the value info null.
				bo.setBeforeValueInfo(queryData.get(bo.getBeforeValueId()));
				bo.setAfterValueInfo(queryData.get(bo.getAfterValueId()));
				// setDisPlayInfo
				setDisplayInfo(bo);
			}
			return bos;
		}
		return null;
	}

	/**
	 * Returns the bo formatted by DynamicConvertUtils when the property is known; otherwise it
	 * returns the bo unchanged.
	 */
	private PositionChangeDetailBo setDisplayInfo(PositionChangeDetailBo bo) {
		if (bo == null) {
			return null;
		}
		String propKey = bo.getPropKey();
		IDataEntityProperty prop = getProp(bo.getChangEntity(), propKey);
		if (prop != null) {
			return DynamicConvertUtils.setDisplayValueByProp(bo, prop);
		}
		return bo;
	}

	private IDataEntityProperty getProp(String entityCode, String propKey) {
		// 获取主实体属性
		Map<String, IDataEntityProperty> props = getMainEntityProps(entityCode);
		// An entity with no cached properties yields null, so no formatting is applied.
		if (props != null && props.size() > 0) {
			return props.get(propKey);
		}
		return null;
	}

	/**
	 * 主实体属性获取
	 * 
	 * @param entityCode
	 * @return
	 */
	private Map<String, IDataEntityProperty> getMainEntityProps(String entityCode) {

		// The check and the put are not atomic, so concurrent first calls may each load the
		// metadata; the last put wins. An entity with no properties is never cached and is
		// reloaded on every call.
		Map<String, IDataEntityProperty> props = propsMap.get(entityCode);
		if (props == null) {
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
			DataEntityPropertyCollection mainEntityTypeProps = mainEntityType.getProperties();
			if (mainEntityTypeProps != null && mainEntityTypeProps.size() > 0) {
				props = mainEntityTypeProps.stream()
						.collect(Collectors.toMap(data -> data.getName(), v1 -> v1, (v1, v2) -> v2));
				propsMap.put(entityCode, props);
			}
		}

		return props;
	}
}
