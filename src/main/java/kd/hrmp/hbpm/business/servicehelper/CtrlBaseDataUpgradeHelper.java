/*
 * Upgrades system-preset rows of the given base data tables to controlled base data, one table at
 * a time. For each table it reads the preset rows' ids and creator organizations from the "hr"
 * database. It works out the entity name from the table name and hands the id-to-organization map
 * to BaseDataServiceHelper.presetCtrlOrgUseRangData.
 */
package kd.hrmp.hbpm.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public class CtrlBaseDataUpgradeHelper {

    private static final String DBKEY = "hr";

    /**
     * 基础资料升级
     */
    public static void upgrade(List<String> tableNameList) {
        // Tables are processed in list order, and an exception from one table stops the loop, so
        // later tables are skipped.
        for (String tableName : tableNameList) {
            updateCtrlBaseData(tableName);
        }
    }

    /**
     * 更新受控基础资料
     *
     * @param tableName 基础资料表名称
     */
    private static void updateCtrlBaseData(String tableName) {
        // Only rows with FISSYSPRESET = '1' are selected, so rows that users created are left
        // alone.
        String sql = "SELECT FID,FCREATEORGID FROM " + tableName + " WHERE FISSYSPRESET = '1'";
        Map<Long, Long> dataOrgMap = new HashMap<>();
        // 查询基础资料中所有的预置标识为 true 的数据
        try (DataSet dataSet = HRDBUtil.queryDataSet("updateCtrlBaseData." + tableName, DBRoute.of(DBKEY), sql, null)) {
            for (Row row : dataSet) {
                // The map is keyed by FID, so a repeated id would keep only the last FCREATEORGID
                // read.
                dataOrgMap.put(row.getLong("FID"), row.getLong("FCREATEORGID"));
            }
        }
        // A table with no preset rows causes no service call.
        if (!dataOrgMap.isEmpty()) {
            String entity;
            // 表 t_hbpm_reportreltype 对应的实体为 hbpm_reportcoreltype，其余实体名为表名去掉前缀 "t_"
            if ("t_hbpm_reportreltype".equals(tableName)) {
                entity = "hbpm_reportcoreltype";
            } else {
                // Drops the two-character prefix, so "t_hbpm_positiontype" becomes
                // "hbpm_positiontype".
                entity = tableName.substring(2);
            }
            // 预置受控基础资料
            BaseDataServiceHelper.presetCtrlOrgUseRangData(DBKEY, entity, tableName, dataOrgMap, false);
        }
    }
}
