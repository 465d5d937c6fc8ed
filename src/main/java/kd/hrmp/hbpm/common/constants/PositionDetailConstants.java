/*
 * Constants of the position change history: the properties left out when a position's before and
 * after versions are compared field by field (identity, version, status and audit fields).
 */
package kd.hrmp.hbpm.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PositionDetailConstants {

    public static final List<String> EXCLUDEPROPS = Collections.unmodifiableList(Arrays.asList("id",
            "multilanguagetext", "createtime", "modifytime", "masterid", "bred", "bsed", "bsled", "firstbsed",
            "hisversion", "sourcevid", "person", "initdatasource", "iscurrentversion", "changebsed", "bred", "brled",
            "brfd", "ismodify", "changetype", "changedescription", "changeoperate", "changescene", "changedesc",
            "disabler", "disabledate", "datastatus", "enabler", "enabledate", "modifier", "creator"));

    private PositionDetailConstants() {
    }
}
