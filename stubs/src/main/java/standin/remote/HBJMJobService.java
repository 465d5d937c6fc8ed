// Part of the host stand-in: replaces the hbjm app's job service, answering from the hbjm_jobhr
// records of the store.
package standin.remote;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import standin.Store;

public final class HBJMJobService {
    private static final String ENTITY = "hbjm_jobhr";

    private HBJMJobService() {
    }

    /** The job records (versions) with these ids. */
    public static DynamicObject[] queryJobDynByIds(List<Long> jobIds) {
        return Store.select(ENTITY, new QFilter[]{new QFilter("id", "in", jobIds)}).toArray(new DynamicObject[0]);
    }

    /** The job versions valid on the day of these jobs, one map per job (see Versions.toMap). */
    public static HrApiResponse<List<Map<String, Object>>> queryJobHisInfoByBoIdToMap(List<Long> jobBoIds, Date day) {
        return Versions.response(ENTITY, jobBoIds, day);
    }
}
