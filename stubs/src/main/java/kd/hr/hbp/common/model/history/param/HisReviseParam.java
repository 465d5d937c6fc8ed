// Stand-in for the HR platform's history-model request to correct versions in place.
package kd.hr.hbp.common.model.history.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisReviseParam {
    private List<DynamicObject> dataList;

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }
}
