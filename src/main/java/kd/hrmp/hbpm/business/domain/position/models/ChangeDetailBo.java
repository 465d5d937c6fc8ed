/*
 * One changed field of a change-history row as it is shown: the detail row id, the changed entity
 * and property, the raw before and after values and their display texts. buildBos hands back the
 * given objects as a list of this type.
 */
package kd.hrmp.hbpm.business.domain.position.models;

import java.util.ArrayList;
import java.util.List;

public class ChangeDetailBo {

    private Long detailId;

    private String changEntity;

    private String propKey;

    private String beforeValue;

    private String afterValue;

    private String beforeValueDisplay;

    private String afterValueDisplay;

    public static List<ChangeDetailBo> buildBos(List<? extends ChangeDetailBo> bos) {
        return new ArrayList<>(bos);
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public String getChangEntity() {
        return changEntity;
    }

    public void setChangEntity(String changEntity) {
        this.changEntity = changEntity;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public void setBeforeValue(String beforeValue) {
        this.beforeValue = beforeValue;
    }

    public void setAfterValue(String afterValue) {
        this.afterValue = afterValue;
    }

    public String getBeforeValueDisplay() {
        return beforeValueDisplay;
    }

    public String getAfterValueDisplay() {
        return afterValueDisplay;
    }

    public void setBeforeValueDisplay(String beforeValueDisplay) {
        this.beforeValueDisplay = beforeValueDisplay;
    }

    public void setAfterValueDisplay(String afterValueDisplay) {
        this.afterValueDisplay = afterValueDisplay;
    }
}
