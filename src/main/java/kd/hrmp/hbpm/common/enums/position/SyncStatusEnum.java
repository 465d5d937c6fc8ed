/*
 * States of a platform-position sync log (hbpm_syncpositionlog.syncstatus): waiting, syncing,
 * synced, failed, waiting for the parent position, and discarded (replaced by a newer log).
 */
package kd.hrmp.hbpm.common.enums.position;

public enum SyncStatusEnum {
    WAIT_SYNC("0"),
    SYNCING("1"),
    SYNC_SUCCESS("2"),
    SYNC_FAILED("3"),
    PARENT_WAIT_SYNC("4"),
    DISCARD("5");

    private final String code;

    SyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
