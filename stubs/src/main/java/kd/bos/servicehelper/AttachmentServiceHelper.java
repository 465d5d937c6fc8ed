// Stand-in for the host platform's attachment service: attachments are bos_attachment records of
// the in-memory store, one per (FBillType = form, FInterID = record id, FNUMBER = uid).
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import standin.Schema;
import standin.Store;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";
    private static final String TEMP_URL = "tempfile/download.do?configKey";
    private static final Log LOG = LogFactory.getLog(AttachmentServiceHelper.class);

    private AttachmentServiceHelper() {
    }

    /**
     * Moves temporary files into the record's file area: each row (of each panel's list) whose
     * url is a temporary download link gets the url /appId/formId/pkId/name instead.
     */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentsByPanel) {
        for (Object rows : attachmentsByPanel.values()) {
            for (Map<String, Object> row : (List<Map<String, Object>>) rows) {
                String url = (String) row.get("url");
                if (url != null && url.contains(TEMP_URL)) {
                    row.put("url", "/" + appId + "/" + formId + "/" + pkId + "/" + row.get("name"));
                }
            }
        }
    }

    /** Saves the rows as attachments of the record in the panel, replacing those with the same uid. */
    public static void upload(String formId, Object pkId, String panelKey, List<Map<String, Object>> attachments) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (Map<String, Object> row : attachments) {
            String uid = row.get("uid") == null ? "rc-upload-" + Store.newIds(1)[0] : String.valueOf(row.get("uid"));
            List<DynamicObject> same = Store.select(ENTITY, filters(formId, pkId, new QFilter("FNUMBER", "=", uid)));
            DynamicObject record = same.isEmpty() ? new DynamicObject(Schema.type(ENTITY)) : same.get(0);
            String name = row.get("name") == null ? null : String.valueOf(row.get("name"));
            Object created = row.get("createdate");
            Object type = row.get("type");
            record.set("FNUMBER", uid);
            record.set("FInterID", String.valueOf(pkId));
            record.set("FBillType", formId);
            record.set("FFileId", row.get("url"));
            record.set("fcreatetime", created instanceof Number ? new Timestamp(((Number) created).longValue()) : now);
            record.set("FCREATEMEN", RequestContext.get().getCurrUserId());
            record.set("fattachmentpanel", panelKey);
            record.set("FModifyTime", now);
            record.set("FAttachmentName", name);
            record.set("FATTACHMENTSIZE", row.get("size") == null ? "0" : String.valueOf(row.get("size")));
            record.set("FEXTNAME", type != null ? String.valueOf(type)
                    : name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : null);
            record.set("fdescription", row.get("description"));
            Store.save(record);
        }
        LOG.info("[attachments] {} file(s) saved for {} {} in panel {}", attachments.size(), formId, pkId, panelKey);
    }

    /** Deletes every attachment of the record. */
    public static void remove(String formId, Object pkId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : Store.select(ENTITY, filters(formId, pkId, null))) {
            ids.add(record.getLong("id"));
        }
        Store.delete(ENTITY, ids);
        LOG.info("[attachments] {} file(s) removed from {} {}", ids.size(), formId, pkId);
    }

    private static QFilter[] filters(String formId, Object pkId, QFilter more) {
        QFilter record = new QFilter("FInterID", "=", String.valueOf(pkId)).and(new QFilter("FBillType", "=", formId));
        return more == null ? record.toArray() : new QFilter[]{record, more};
    }
}
