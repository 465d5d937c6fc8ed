/*
 * Constants of the position module: the database route of its own tables (t_hbpm_*).
 */
package kd.hrmp.hbpm.common.constants;

import kd.bos.db.DBRoute;

public final class PositionConstants {

    public static final DBRoute DB_ROUTE_HBPM = DBRoute.of("hr");

    private PositionConstants() {
    }
}
