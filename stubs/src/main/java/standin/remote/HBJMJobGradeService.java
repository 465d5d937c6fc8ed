// Part of the host stand-in: replaces the hbjm app's job-grade service, answering from the
// hbjm_jobgradehr records of the store.
package standin.remote;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;

public final class HBJMJobGradeService {
    private HBJMJobGradeService() {
    }

    /** The grade versions valid on the day of these grades, one map per grade (see Versions.toMap). */
    public static HrApiResponse<List<Map<String, Object>>> queryJobGradeHisinfo(List<Long> gradeBoIds, Date day) {
        return Versions.response("hbjm_jobgradehr", gradeBoIds, day);
    }
}
