// Stand-in for the HR platform's data status of a history-model version (the datastatus codes).
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {
    TO_BE_EFFECT("0"),
    EFFECTING("1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
