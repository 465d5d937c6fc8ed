// Part of the host stand-in: replaces the hbjm app's job-level service, answering from the
// hbjm_joblevelhr records of the store.
package standin.remote;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;

public final class HBJMJobLevelService {
    private HBJMJobLevelService() {
    }

    /** The level versions valid on the day of these levels, one map per level (see Versions.toMap). */
    public static HrApiResponse<List<Map<String, Object>>> queryJobLevelHisinfo(List<Long> levelBoIds, Date day) {
        return Versions.response("hbjm_joblevelhr", levelBoIds, day);
    }
}
