// Stand-in for the host platform's controlled-base-data service, on the in-memory store. The use
// range of a base data record is a bos_basedatausereg record (entitynumber, dataid, createorg);
// presetCtrlOrgUseRangData writes them, getBaseDataFilter reads them.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import standin.Schema;
import standin.Store;

public class BaseDataServiceHelper {
    private static final String USE_RANGE = "bos_basedatausereg";
    private static final Log LOG = LogFactory.getLog(BaseDataServiceHelper.class);

    private BaseDataServiceHelper() {
    }

    /** Records (or replaces) the use range of each preset record: usable by its create org. */
    public static void presetCtrlOrgUseRangData(String dbKey, String entityNumber, String tableName,
                                                Map<Long, Long> dataToCreateOrg, boolean flag) {
        for (Map.Entry<Long, Long> entry : dataToCreateOrg.entrySet()) {
            List<DynamicObject> existing = Store.select(USE_RANGE, new QFilter[]{
                    new QFilter("entitynumber", "=", entityNumber), new QFilter("dataid", "=", entry.getKey())});
            DynamicObject record = existing.isEmpty() ? new DynamicObject(Schema.type(USE_RANGE)) : existing.get(0);
            record.set("dbkey", dbKey);
            record.set("entitynumber", entityNumber);
            record.set("tablename", tableName);
            record.set("dataid", entry.getKey());
            record.set("createorg", entry.getValue());
            record.set("flag", flag);
            Store.save(record);
        }
        LOG.info("[base data] {} ({}) preset as controlled base data: {}", entityNumber, tableName, dataToCreateOrg);
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return getBaseDataFilter(entityNumber, Collections.singletonList(orgId), false);
    }

    /**
     * The records of the entity the orgs may use: those in their use range, and, when the entity
     * has a createorg field, those they created.
     */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean flag) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject range : Store.select(USE_RANGE, new QFilter[]{
                new QFilter("entitynumber", "=", entityNumber), new QFilter("createorg", "in", orgIds)})) {
            ids.add(range.getLong("dataid"));
        }
        QFilter filter = new QFilter("id", "in", ids);
        MainEntityType type = Schema.type(entityNumber);
        if (type != null && type.getProperty("createorg") != null) {
            filter.or(new QFilter("createorg", "in", orgIds));
        }
        return filter;
    }
}
