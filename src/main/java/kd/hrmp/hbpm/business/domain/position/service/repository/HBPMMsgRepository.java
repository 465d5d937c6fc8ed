/*
 * Saves and reads hbpm_position_msgdetail records. saveBatch writes records, and queryToSendMsgs
 * loads those whose sendstate is not "1" for a single isstandardpos value. Each call builds its
 * own helper, and the singleton holds no state.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HBPMMsgRepository {

    private static class HBPMMsgInstance {
        private static HBPMMsgRepository INSTANCE = new HBPMMsgRepository();
    }

    public static HBPMMsgRepository getInstance() {
        return HBPMMsgInstance.INSTANCE;
    }

    public void saveBatch(List<DynamicObject> dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_position_msgdetail");
        // The list is turned into an array for the helper's save. The entity name is repeated in
        // queryToSendMsgs, so change both places together.
        serviceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    /**
     * 取出待发送的轮询记录
     *
     * @param isstandardpos 是否岗位对标状态变更
     * @return 待处理的数据
     */
    public DynamicObject[] queryToSendMsgs(boolean isstandardpos) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_position_msgdetail");
        // Any sendstate other than "1" is selected, so a record keeps being returned until its
        // sendstate becomes "1".
        QFilter sendstateFilter = new QFilter("sendstate", "!=", "1");
        QFilter isstandardposFilter = new QFilter("isstandardpos", "=", isstandardpos);
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{sendstateFilter, isstandardposFilter});
    }
}
