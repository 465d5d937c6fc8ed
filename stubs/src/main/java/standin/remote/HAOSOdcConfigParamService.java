// Part of the host stand-in: replaces the haos app's configuration service, reading the value of the
// haos_odcconfigparam record with the given number (null when there is none).
package standin.remote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class HAOSOdcConfigParamService {
    private HAOSOdcConfigParamService() {
    }

    public static String queryParamValueOfOdcConfigParam(String number) {
        List<DynamicObject> params = Store.select("haos_odcconfigparam", new QFilter[]{new QFilter("number", "=", number)});
        return params.isEmpty() ? null : params.get(0).getString("value");
    }
}
