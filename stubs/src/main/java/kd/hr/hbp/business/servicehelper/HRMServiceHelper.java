// Stand-in for the HR platform's cross-app service call. Each (app, service) the module calls is
// replaced by a class in standin.remote with a static method per method called; the call is
// printed and dispatched by method name and argument count. Anything else throws.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.remote.HAOSBatchAdminOrgInfoQueryService;
import standin.remote.HAOSChargePersonService;
import standin.remote.HAOSOdcConfigParamService;
import standin.remote.HBJMJobGradeService;
import standin.remote.HBJMJobLevelService;
import standin.remote.HBJMJobService;
import standin.remote.HRCSBizDataPermissionService;
import standin.remote.HRCSDataPermissionService;

public class HRMServiceHelper {
    private static final Log LOG = LogFactory.getLog(HRMServiceHelper.class);
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("haos/IHAOSBatchAdminOrgInfoQueryService", HAOSBatchAdminOrgInfoQueryService.class);
        SERVICES.put("haos/IHAOSChargePersonService", HAOSChargePersonService.class);
        SERVICES.put("haos/IHAOSOdcConfigParamService", HAOSOdcConfigParamService.class);
        SERVICES.put("hbjm/IHBJMJobService", HBJMJobService.class);
        SERVICES.put("hbjm/IHBJMJobGradeService", HBJMJobGradeService.class);
        SERVICES.put("hbjm/IHBJMJobLevelService", HBJMJobLevelService.class);
        SERVICES.put("hrcs/IHRCSBizDataPermissionService", HRCSBizDataPermissionService.class);
        SERVICES.put("hrcs/IHRCSDataPermissionService", HRCSDataPermissionService.class);
    }

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appNumber, String serviceName, String methodName, Object[] args) {
        Object[] given = args == null ? new Object[0] : args;
        String call = appNumber + "." + serviceName + "." + methodName;
        Class<?> service = SERVICES.get(appNumber + "/" + serviceName);
        Method found = null;
        if (service != null) {
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == given.length) {
                    found = method;
                }
            }
        }
        if (found == null) {
            throw new KDException(new ErrorCode("hrmp.service.unknown",
                    "No stand-in for " + call + " with " + given.length + " argument(s)"));
        }
        LOG.info("[remote] {}", call);
        try {
            return found.invoke(null, given);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(new ErrorCode("hrmp.service.error", call + ": " + e.getCause()));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new KDException(new ErrorCode("hrmp.service.error", call + ": " + e));
        }
    }
}
