/*
 * One reporting-relation row read from t_hbpm_positionrelation: the position (role), the position
 * it reports to (parent), its start and end dates and the reporting type id.
 */
package kd.hrmp.hbpm.business.domain.position.models;

import java.util.Date;

public class ReportHisLoopCheckEntity {

    private long role;

    private long parent;

    private Date bsed;

    private Date bsled;

    private String reportingtype;

    public long getRole() {
        return role;
    }

    public void setRole(long role) {
        this.role = role;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public void setReportingtype(String reportingtype) {
        this.reportingtype = reportingtype;
    }
}
