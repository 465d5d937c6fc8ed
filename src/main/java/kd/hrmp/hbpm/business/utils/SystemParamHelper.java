/*
 * Reads parameters of the "homs" application for business units from the parameter cache and turns
 * them into booleans. There is a single-unit lookup and a batch lookup that returns a map from
 * unit id to parameter map. The batch helpers map every requested unit to a Boolean and default to
 * false when a unit or parameter is absent.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamHelper {
    private static final String POSMUSTRELATEJOB = "posmustrelatejob";
    private static final String ORG_POSITION_DISABLE = "orgdiswheposdis";


    public static boolean getPosMustRelateJobParameter(Long buId) {
        Object parameter = getParameter(POSMUSTRELATEJOB, buId);
        // A null parameter gives false; any other value is cast to Boolean directly.
        return parameter == null ? false : (Boolean) parameter;

    }

    public static Map<Long, Boolean> getBatchPosMustRelateJobParameter(List<Long> buIdList) {
        return buToBooleanParam(buIdList,POSMUSTRELATEJOB);
    }

    public static Map<Long,Boolean> getBatchOrgDisablePosParameter(List<Long> buIdList){
        return buToBooleanParam(buIdList,ORG_POSITION_DISABLE);
    }

    /**
     * The batch map is keyed by the unit id as a string, so each Long id is converted before
     * lookup. Every id in the list gets an entry, and duplicate ids collapse to one key. A Boolean
     * value is kept; other values go through Boolean.valueOf(toString()), so "TRUE" gives true but
     * "1" gives false.
     */
    private static Map<Long,Boolean> buToBooleanParam(List<Long> buIdList,String param){
        Map<String, Map<String, Object>> buToParamMap = getBatchParameter(buIdList);
        Map<Long, Boolean> buToBooleanParamMap = new HashMap<>(buToParamMap.size());
        buIdList.forEach(buid -> {
            String buidStr = String.valueOf(buid);
            Map<String, Object> map = buToParamMap.get(buidStr);
            if(map == null){
                buToBooleanParamMap.put(buid,false);
            }else{
                Object parameter = map.get(param);
                if(parameter == null){
                    buToBooleanParamMap.put(buid,false);
                }else if(parameter instanceof Boolean){
                    buToBooleanParamMap.put(buid,(Boolean)parameter);
                }else{
                    buToBooleanParamMap.put(buid,Boolean.valueOf(parameter.toString()));
                }
            }
        });
        return buToBooleanParamMap;
    }


    public static Object getParameter(String param, Long buId) {
        // If the homs app is not found, appId stays null and the AppParam is still built with it.
        AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
        String appId = null;
        if (appInfo != null) {
            appId = appInfo.getId();
        }

        AppParam appParam = new AppParam(appId, buId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    }

    public static Map<String, Map<String, Object>> getBatchParameter(List<Long> buOrgIdList) {
        AppInfo appInfo = AppMetadataCache.getAppInfo("homs");
        // The app id is set only when the homs app is found; the org ids are passed separately to
        // the batch cache load.
        AppParam appParam = new AppParam();
        if (appInfo != null) {
            appParam.setAppId(appInfo.getId());
        }

        return SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, buOrgIdList);
    }
}
