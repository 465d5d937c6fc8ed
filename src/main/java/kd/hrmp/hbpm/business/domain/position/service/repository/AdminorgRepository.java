/*
 * Reads haos_adminorgdetail rows through one helper that is created when the class loads and
 * shared by all callers, and hands out a single instance through getInstance.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminorgRepository {
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    public static AdminorgRepository getInstance() {
        return AdminorgRepository.AdminorgRepositoryInstance.INSTANCE;
    }

    private static class AdminorgRepositoryInstance {
        /**
         * The holder class is initialized only on the first getInstance call, so the instance is
         * created lazily and JVM class initialization makes that creation thread-safe.
         */
        private static AdminorgRepository INSTANCE = new AdminorgRepository();
    }
    /**
     * 条件查询未来行政组织数据
     * @param selectFields selectFields
     * @param filters filters
     * @return 未来行政组织
     */
    public DynamicObject[] queryFutureDy(String selectFields, QFilter[] filters) {
        // The filters are passed through unchanged, so callers must supply any date or version
        // condition themselves.
        return serviceHelper.queryOriginalArray(selectFields, filters);
    }
}
