// Stand-in for the HR platform's request to check a position against the platform's positions.
package kd.hr.hbp.common.ext;

import kd.bos.dataentity.entity.LocaleString;

public class BosPositionValidateReq {
    private String positionNumber;
    private long positionId;
    private long positionOrgId;
    private LocaleString positionName;

    public String getPositionNumber() {
        return positionNumber;
    }

    public void setPositionNumber(String positionNumber) {
        this.positionNumber = positionNumber;
    }

    /** The position's id, 0 for a new position. */
    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    /** The id of the position's administrative organisation. */
    public long getPositionOrgId() {
        return positionOrgId;
    }

    public void setPositionOrgId(long positionOrgId) {
        this.positionOrgId = positionOrgId;
    }

    public LocaleString getPositionName() {
        return positionName;
    }

    public void setPositionName(LocaleString positionName) {
        this.positionName = positionName;
    }
}
