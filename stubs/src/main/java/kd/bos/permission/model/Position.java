// Stand-in for the host platform's position (the platform's own position directory, kept by
// UserServiceHelper as bos_position records).
package kd.bos.permission.model;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class Position {
    private long id;
    private String number;
    private LocaleString name;
    private long dptId;
    private LocaleString remarks;
    private boolean mainPosition;
    private long superiorPositionId;
    private boolean enable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name == null ? null : LocaleString.fromMap(name);
    }

    public long getDptId() {
        return dptId;
    }

    public void setDptId(long dptId) {
        this.dptId = dptId;
    }

    public LocaleString getRemarks() {
        return remarks;
    }

    public void setRemarks(ILocaleString remarks) {
        this.remarks = remarks == null ? null : LocaleString.fromMap(remarks);
    }

    public boolean isMainPosition() {
        return mainPosition;
    }

    public void setMainPosition(boolean mainPosition) {
        this.mainPosition = mainPosition;
    }

    public long getSuperiorPositionId() {
        return superiorPositionId;
    }

    public void setSuperiorPositionId(long superiorPositionId) {
        this.superiorPositionId = superiorPositionId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "Position{id=" + id + ", number=" + number + ", name=" + name + ", dptId=" + dptId
                + ", superiorPositionId=" + superiorPositionId + ", mainPosition=" + mainPosition
                + ", enable=" + enable + "}";
    }
}
