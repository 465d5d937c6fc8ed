/*
 * Entities whose data permission filters on organizations directly: ORG, the administrative
 * organization, filtered by its business unit (org), and MAIN_ORG, the business unit itself,
 * filtered by id.
 */
package kd.hrmp.hbpm.common.constants;

public enum PositionHisEnum {
    ORG("haos_adminorgdetail"),
    MAIN_ORG("bos_org");

    private final String entityName;

    PositionHisEnum(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
