// Part of the host stand-in: replaces the haos app's charge-person service. Each update is saved as
// a haos_chargeperson record (position = position boid, effdt, isleader) and printed.
package standin.remote;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.Schema;
import standin.Store;

public final class HAOSChargePersonService {
    private static final Log LOG = LogFactory.getLog(HAOSChargePersonService.class);

    private HAOSChargePersonService() {
    }

    public static void setChargePersonByPosition(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            DynamicObject record = new DynamicObject(Schema.type("haos_chargeperson"));
            record.set("position", param.get("positionId"));
            record.set("effdt", param.get("effdt"));
            record.set("isleader", param.get("isleader"));
            Store.save(record);
        }
        LOG.info("[haos] charge persons set: {}", params);
    }
}
