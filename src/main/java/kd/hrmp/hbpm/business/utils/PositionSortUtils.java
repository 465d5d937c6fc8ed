/*
 * Assigns the "index" sort values of positions within an admin org from a stored sort
 * configuration. getPositionSortRuleDto reads that configuration into an initial value, a step
 * length and an ordered sort string. getNeedUpdatePositionToMap and getPositionIndex use it to
 * hand out indexes, capped at 99999. getNeedUpdatePositionToMap also shifts conflicting indexes of
 * other enabled positions and returns everything that needs saving.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.position.models.PositionSortRuleDto;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;

/**
 * 岗位排序工具类
 *
 */
public class PositionSortUtils {
    /**
     * A single static helper bound to the hbpm_possortconfig entity, shared by every call.
     */
    private static final HRBaseServiceHelper sortconfigHelper = new HRBaseServiceHelper("hbpm_possortconfig");

    public static PositionSortRuleDto getPositionSortRuleDto() {
        // Loads one fixed config record by id and uses it without a null check, so that record
        // must exist.
        DynamicObject dynamicObject = sortconfigHelper.loadOne(1010L);
        int initialValue = dynamicObject.getInt("initialvalue");
        int stepLength = dynamicObject.getInt("steplength");
        DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
        List<DynamicObject> sortedEntries = new ArrayList(entryCol.size());

        for(int i = 0; i < entryCol.size(); ++i) {
            sortedEntries.add(entryCol.get(i));
        }

        // Entries are ordered by their integer "level", lowest first, so lower levels become the
        // leading sort keys.
        sortedEntries.sort((entry1, entry2) -> {
            Integer level1 = (Integer)entry1.get("level");
            Integer level2 = (Integer)entry2.get("level");
            return Integer.compare(level1, level2);
        });
        StringBuilder sortFields = new StringBuilder();

        for (DynamicObject entryentityDyn : sortedEntries) {
            // Only the value "1" means ascending; any other value gives descending.
            String order = entryentityDyn.get("order").equals("1") ? "asc" : "desc";
            sortFields.append(",").append(entryentityDyn.getString("sortfieldkey")).append(" ").append(order);
        }

        // Each entry is prefixed with a comma, and substring(1) drops the first one, e.g. "name
        // asc,number desc". At least one entry is required, or substring(1) throws on the empty
        // builder.
        return new PositionSortRuleDto(initialValue, stepLength, sortFields.substring(1));
    }

    /**
     * Gives the passed positions consecutive indexes in array order and returns the records to
     * save. All positions are assumed to share the first element's admin org.
     */
    public static List<DynamicObject> getNeedUpdatePositionToMap(DynamicObject[] dynamicObjects) {
        if (dynamicObjects.length == 0) {
            return new ArrayList();
        } else {
            List<Long> positionBoidList = new ArrayList(dynamicObjects.length);
            Set<Integer> indexSet = new HashSet(dynamicObjects.length);
            HashMap sortMap = new HashMap();
            PositionSortRuleDto sortRuleDto = getPositionSortRuleDto();
            int initialValue = sortRuleDto.getInitialValue();

            for(int i = 0; i < dynamicObjects.length; ++i) {
                sortMap.put(dynamicObjects[i].get("id"), initialValue);
                indexSet.add(initialValue);
                // Adds the step and caps at 99999, e.g. initial 99990 with step 10 gives 10, then
                // 20: 99990, then 99999 for every later position.
                initialValue = initialValue + sortRuleDto.getStepLength() > 99999 ? 99999 : initialValue + sortRuleDto.getStepLength();
                positionBoidList.add((Long)dynamicObjects[i].get("id"));
            }

            // The org is taken from the first element only, which is why all inputs must belong to
            // the same org.
            DynamicObject adminOrg = (DynamicObject)dynamicObjects[0].get("adminorg");
            Long orgBoId = (Long)adminOrg.get("id");
            DynamicObject[] allPositionDyns = PositionQueryRepository.getInstance().queryPositionBoOfAdminorg(Collections.singletonList(orgBoId));
            List<DynamicObject> saveList = new ArrayList(allPositionDyns.length);

            for(int i = 0; i < allPositionDyns.length; ++i) {
                DynamicObject allPositionDyn = allPositionDyns[i];
                Long id = (Long)allPositionDyn.get("id");
                if (sortMap.get(id) != null) {
                    // Matching records get their new index, and their id and positiontpl are
                    // cleared before being queued for saving.
                    allPositionDyn.set("index", sortMap.get(id));
                    allPositionDyn.set("id", null);
                    allPositionDyn.set("positiontpl", null);
                    saveList.add(allPositionDyn);
                }
            }

            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("boid", "not in", positionBoidList));
            DynamicObject[] otherDynamicObjects = PositionQueryRepository.getInstance().queryPositionByAdminorg(filter, orgBoId);

            for(int i = 0; i < otherDynamicObjects.length; ++i) {
                DynamicObject otherDynamicObject = otherDynamicObjects[i];
                int indexValue = (Integer)otherDynamicObject.get("index");
                // Enabled positions outside the input whose index is in indexSet are moved up by
                // one and also queued for saving.
                if (indexSet.contains(indexValue)) {
                    otherDynamicObject.set("index", indexValue + 1);
                    saveList.add(otherDynamicObject);
                }
            }

            return saveList;
        }
    }

    /**
     * Returns the index for a new position in the org: the initial value if the org has none,
     * otherwise the current maximum plus the step, e.g. max 40 with step 10 gives 50, capped at
     * 99999.
     */
    public static int getPositionIndex(Long orgBoId) {
        PositionSortRuleDto sortRuleDto = getPositionSortRuleDto();
        int index = 1;
        DynamicObject[] dynamicObjects = PositionQueryRepository.getInstance().queryPositionByAdminorg(null, orgBoId);
        if (dynamicObjects.length == 0) {
            index = sortRuleDto.getInitialValue();
            return index;
        } else {
            int maxIndex = 0;

            for(int i = 0; i < dynamicObjects.length; ++i) {
                DynamicObject dyn = dynamicObjects[i];
                maxIndex = Math.max(maxIndex, dyn.getInt("index"));
            }

            index = maxIndex + sortRuleDto.getStepLength();
            return index > 99999 ? 99999 : index;
        }
    }
}
