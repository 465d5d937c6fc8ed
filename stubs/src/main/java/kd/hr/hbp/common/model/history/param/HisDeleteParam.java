// Stand-in for the HR platform's history-model request to delete business objects with their versions.
package kd.hr.hbp.common.model.history.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisDeleteParam {
    private String entityNumber;
    private List<DynamicObject> dataList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }
}
