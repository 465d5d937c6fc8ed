// Stand-in for the host platform's application parameters: bos_appparam records of the in-memory
// store (appid, org, param, value). A value "true" or "false" comes back as a Boolean, any other
// as its text. Parameters of no application have an empty appid.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamServiceHelper {
    private static final String ENTITY = "bos_appparam";

    private SystemParamServiceHelper() {
    }

    /** One parameter of the application for the org, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String paramName) {
        Map<String, Object> values = parametersOf(param.getAppId(), param.getOrgId());
        return values.get(paramName);
    }

    /** The application's parameters of each org, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), parametersOf(param.getAppId(), orgId));
        }
        return result;
    }

    private static Map<String, Object> parametersOf(String appId, Long orgId) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicObject record : Store.select(ENTITY, new QFilter[]{
                new QFilter("appid", "=", appId == null ? "" : appId), new QFilter("org", "=", orgId == null ? 0L : orgId)})) {
            String value = record.getString("value");
            values.put(record.getString("param"), "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
        }
        return values;
    }
}
