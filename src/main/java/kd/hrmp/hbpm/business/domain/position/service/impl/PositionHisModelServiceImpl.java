/*
 * Wraps the history-model helper for positions. batchChange copies positions into non-current
 * versions and returns the versions the helper creates, and revisePositionVersion does the same
 * for a single position. reviseVersion passes positions straight to revision, and deleteBo loads
 * positions by id and hands them to business-object deletion.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.domain.position.service.IPositionHisModelService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

public class PositionHisModelServiceImpl implements IPositionHisModelService {

    @Override
    public DynamicObject[] batchChange(DynamicObject[] positions) {
        HisCreateVersionParam hisCreateVersionParam = new HisCreateVersionParam();
        // The whole list is sent under the entity number of the first element, so the array must
        // not be empty.
        hisCreateVersionParam.setEntityNumber(positions[0].getDynamicObjectType().getName());
        List<DynamicObject> positionDynList = Lists.newArrayListWithExpectedSize(positions.length);
        for (DynamicObject dyn : positions) {
            DynamicObject newDyn = new DynamicObject(dyn.getDynamicObjectType());
            // The flags below are set on these copies, so the caller's objects are not changed by
            // them.
            HRDynamicObjectUtils.copy(dyn, newDyn);
            // 没有boid时以id作为boid
            if (!dyn.containsProperty("boid") || dyn.getLong("boid") == 0) {
                newDyn.set("boid", dyn.getLong("id"));
            }
            newDyn.set("iscurrentversion", false);
            positionDynList.add(newDyn);
        }
        hisCreateVersionParam.setDataList(positionDynList);
        HisCreateVersionReturnData hisCreateVersionReturnData = HisModelServiceHelper.createDataVersions(hisCreateVersionParam).getData();
        // Entries the helper marks as the current version are dropped, and only the non-current
        // ones are returned.
        return
            hisCreateVersionReturnData.getDataList().stream().filter(
                dyn -> !dyn.getBoolean("iscurrentversion")
            ).toArray(DynamicObject[]::new);
    }


    @Override
    public void reviseVersion(DynamicObject[] positions) {
        HisReviseParam reviseParam = new HisReviseParam();
        reviseParam.setDataList(new ArrayList<>(Arrays.asList(positions)));
        HisModelServiceHelper.reviseVersions(reviseParam);
    }


    @Override
    public DynamicObject revisePositionVersion(DynamicObject position){
        // Uses batchChange rather than reviseVersion and returns the first non-current version it
        // yields.
        DynamicObject[] result = batchChange(new DynamicObject[]{position});
        return result[0];
    }

    @Override
    public void deleteBo(String entityNumber, Set<Long> boidSet) {
        // A null or empty set returns without loading or deleting anything.
        if(CollectionUtils.isEmpty(boidSet)){
            return;
        }

        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(new ArrayList<>(boidSet));
        HisDeleteParam deleteParam = new HisDeleteParam();
        deleteParam.setDataList(new ArrayList<>(Arrays.asList(positions)));
        deleteParam.setEntityNumber("hbpm_positionhr");
        HisModelServiceHelper.deleteBo(deleteParam);
    }

}
