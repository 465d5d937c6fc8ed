/*
 * Gathers the files shown in a form's attachment panels before an operation runs, stores them as
 * JSON in an operation variable, and later saves them onto the effective record and, when a target
 * id is given, copies them to that target. saveAttachmentInfoToOp must run first, because
 * saveHisLineAttachmentsForOp only reads the variable it writes; that variable key is the only
 * state the two share. findAttachments walks the control tree to find panel keys for both the save
 * path and removeRepeatAttachments. removeRepeatAttachments drops rows with a repeated uid and can
 * clear or disable panels. Copies to the target are read back from bos_attachment and each gets a
 * new uid.
 */
package kd.hrmp.hbpm.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 附件工具类
 */
public class AttachmentUtils {

    /**
     * Operation variable key written by saveAttachmentInfoToOp and read by
     * saveHisLineAttachmentsForOp; its value is a JSON map from panel key to a list of attachment
     * maps.
     */
    private static final String VAR_OP_HIS_TEMP_ATTACHMENTS = "opHisTempAttachments";

    /**
     * 把附件信息放入op的参数变量中
     *
     * @param args 操作数据
     * @param view 视图
     */
    public static void saveAttachmentInfoToOp(BeforeDoOperationEventArgs args, IFormView view) {
        Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
        // If the view has no attachment panel, nothing is stored and the operation option is left
        // untouched.
        findAttachments(view.getRootControl(), attachKeys);
        if (attachKeys.isEmpty()) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String entityNumber = view.getEntityId();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> attachmentInfo = new HashMap<>();
        attachKeys.forEach(attachKey -> {
            AttachmentPanel attachmentPanel = view.getControl(attachKey);
            // The permission query runs for each panel before the permission check below, using
            // the same page cache, entity and user.
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId, entityNumber, clientViewProxy, view);
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8", view, false, attachKey, clientViewProxy);
            List<Map<String, Object>> attachs;
            if (hasPermission) {
                attachs = attachmentPanel.getAttachmentData();
                //删除重复行
                Set<String> uidSet = Sets.newHashSetWithExpectedSize(16);
                // Keeps the first row for each uid and drops later ones, so uids a, b, a become a,
                // b; a missing uid counts as one value, so only the first such row stays.
                attachs.removeIf(data -> {
                    String uid = (String) data.get("uid");
                    if (uidSet.contains(uid)) {
                        return true;
                    }
                    uidSet.add(uid);
                    return false;
                });
            } else {//无附件权限时，取页面缓存中保存的变更附件
                // Without permission, the rows come from the page cache entry "changeAttachments",
                // a JSON map whose list values are flattened into one list; if the entry is empty,
                // the return leaves only this panel out.
                String changeAttachmentStr = view.getPageCache().get("changeAttachments");
                if (HRStringUtils.isEmpty(changeAttachmentStr)) {
                    return;
                }
                Map<String, List<Map<String, Object>>> attachmentsMap = SerializationUtils.fromJsonString(changeAttachmentStr, Map.class);
                attachs = attachmentsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            }
            attachs.forEach(attach -> {
                try {
                    String url = (String)attach.get("url");
                    // Temporary download links and URLs that already start with "/" are kept as
                    // they are; any other URL is decoded and reduced to a file path. The url must
                    // be non-null here.
                    if (!url.contains("tempfile/download.do?configKey") && !url.startsWith("/")) {
                        attach.put("url", getPathFromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                    }
                    // lastModified is removed from every stored row, whether or not its URL was
                    // rewritten.
                    attach.remove("lastModified");
                } catch (IOException ex) {
                    // An IOException from URL decoding is rethrown as a business exception whose
                    // message carries the current trace id.
                    String message = String.format(ResManager.loadKDString("当前功能出现IO异常，请稍后再试；异常traceId：%1$s。", "AttachmentUtils_0", "hrmp-hbpm-business", new Object[0]), TraceIdUtil.getCurrentTraceIdString());
                    throw new KDBizException(new ErrorCode("AttachmentUtils saveAttachmentInfoToOp", message), new Object[0]);
                }
            });
            attachmentInfo.put(attachKey, attachs);
        });
        // If every panel was skipped, no variable is set, so the later save finds nothing and
        // returns.
        if (attachmentInfo.isEmpty()) {
            return;
        }
        // The event source is cast to FormOperate, so this method only works for events raised by
        // a form operation.
        FormOperate operate = (FormOperate) args.getSource();
        operate.getOption().setVariableValue(VAR_OP_HIS_TEMP_ATTACHMENTS, SerializationUtils.toJsonString(attachmentInfo));
    }

    /**
     * 从下载地址中解析路径
     */
    private static String getPathFromDownloadUrl(String url) throws IOException {
        // Takes the text after the first "path=" and decodes it again; the caller has already
        // decoded the whole URL once. The path is then passed through dealPath with the "attach"
        // category.
        String path = StringUtils.substringAfter(url, "path=");
        path = java.net.URLDecoder.decode(path, "UTF-8");

        path = FilePathUtil.dealPath(path, "attach");
        return path;
    }

    /**
     * 保存历史数据的附件
     *
     * @param id        生效数据主键
     * @param boid      生效目标主键
     * @param option    操作参数
     * @param formId    表单id
     */
    public static void saveHisLineAttachmentsForOp(String id, String boid, OperateOption option, String formId) {
        // Reads the JSON stored by saveAttachmentInfoToOp; if the variable is absent or empty,
        // nothing is saved.
        String attachmentInfoStr = (String) option.getVariableValue(VAR_OP_HIS_TEMP_ATTACHMENTS, null);
        if (HRStringUtils.isEmpty(attachmentInfoStr)) {
            return;
        }
        Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(attachmentInfoStr, Map.class);

        attachmentInfo.forEach((attachmentpanel, attachmentInfos) -> {
            List<Map<String, Object>> list = (List<Map<String, Object>>) attachmentInfos;
            for (Map<String, Object> mapData : list) {
                String relativeUrl = (String) mapData.get("relativeUrl");
                String url = (String) mapData.get("url");
                // When a row has both relativeUrl and url and they differ, url is replaced by
                // relativeUrl. The maps are changed in place, so both saves below see the replaced
                // value.
                if (!kd.bos.orm.util.StringUtils.isEmpty(relativeUrl) && !kd.bos.orm.util.StringUtils.isEmpty(url) && !relativeUrl.equals(url)) {
                    mapData.put("url", relativeUrl);
                }
            }
        });

        // The app id comes from the metadata of formId and is passed to the temporary-attachment
        // save.
        String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
        // 先保存生效附件
        AttachmentServiceHelper.saveTempAttachments(formId, id, appId, attachmentInfo);

        // Each panel's list is uploaded to record id. This must happen before the target copy
        // below, which reads these rows back from the database.
        attachmentInfo.forEach(
                (attachmentpanel, attachmentInfos) -> AttachmentServiceHelper.upload(formId, id, attachmentpanel, (List<Map<String, Object>>) attachmentInfos)
        );
        // With a target id, its existing attachments are removed first and then replaced by rows
        // read back for id, so the target ends up with only the copies.
        if (HRStringUtils.isNotEmpty(boid)) {
            // 删除目标数据已有的附件
            AttachmentServiceHelper.remove(formId, boid);
            // 把生效数据的附件复制到目标数据
            List<Map<String, Object>> copyAttachmentList = generateAttachmentListMapById(id, formId);
            // Rows are grouped by their panel key turned into a string, so a row without a panel
            // value falls into a group keyed "null".
            Map<String, List<Map<String, Object>>> attachMap = copyAttachmentList.stream().collect(Collectors.groupingBy(attach ->attach.get("fattachmentpanel")+""));
            attachMap.forEach(
                    (attachmentpanel, attachmentInfos) -> AttachmentServiceHelper.upload(formId, boid, attachmentpanel, attachmentInfos)
            );
        }
    }

    /**
     * 重新生成附件uid
     */
    private static void modifyAttachmentUid(Map<String, Object> attach) {
        // Gives the row a new uid and drops lastModified, so a copied row does not keep the source
        // row's uid.
        String originUid = (String) attach.get("uid");
        String uid = buildNewUid(originUid);
        attach.put("uid", uid);
        attach.remove("lastModified");
    }

    private static String buildNewUid(String originUid) {
        // Keeps the old uid's suffix from its last '-' only when that suffix is shorter than 4
        // characters. For example, "rc-upload-9-2" keeps "-2", while "x-1234" has the 5-character
        // suffix "-1234" and falls back to "-1".
        String lastString = "-1";
        if (HRStringUtils.isNotEmpty(originUid)) {
            int index = originUid.lastIndexOf('-');
            if (index >= 0) {
                String tempLastString = originUid.substring(index);
                if (HRStringUtils.isNotEmpty(tempLastString) && tempLastString.length() < 4) {
                    lastString = tempLastString;
                }
            }
        }
        // 格式为：rc-upload-随机串加原uid末尾的序号（缺省为-1）
        return "rc-upload-" + UUID.randomUUID().toString().replace("-", "") + lastString;
    }

    /**
     * 根据主键和对象标识查询附件信息
     *
     * @param dataId       单据主键
     * @param entityNumber 单据标识
     * @return 附件数据
     */
    private static DynamicObject[] queryAttachmentByIds(String dataId, String entityNumber) {
        //单据ID和数据包Number过滤
        QFilter[] filters = {new QFilter("FInterID", "=", dataId), new QFilter("FBillType", "=", entityNumber)};
        // Reads bos_attachment rows whose FInterID equals the record id and whose FBillType equals
        // the entity number, ordered by FNUMBER ascending.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        String fieldStr = "id, FNUMBER, FInterID, FFileId, fcreatetime, FCREATEMEN, fattachmentpanel, FModifyTime, FAttachmentName, FATTACHMENTSIZE, FEXTNAME, fdescription";
        return helper.query(fieldStr, filters, "FNUMBER ASC");
    }

    /**
     * 根据数据库查询结果生成list格式的map数据
     *
     * @param id           单据主键
     * @param entityNumber 单据标识
     * @return 附件数据列表
     */
    private static List<Map<String, Object>> generateAttachmentListMapById(String id, String entityNumber) {
        List<Map<String, Object>> data = new ArrayList<>(10);
        DynamicObject[] attachmentsInDB = queryAttachmentByIds(id, entityNumber);

        for (DynamicObject obj : attachmentsInDB) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("name", obj.get("FAttachmentName"));
            // FATTACHMENTSIZE is read as a string and parsed to a long; a non-numeric or missing
            // value throws.
            map.put("size", Long.parseLong((String) obj.get("FATTACHMENTSIZE")));
            // FNUMBER is only a starting uid; modifyAttachmentUid below replaces it, while its
            // short suffix may be kept.
            map.put("uid", obj.get("FNUMBER"));
            map.put("url", obj.get("FFileId"));
            map.put("type", obj.get("FEXTNAME"));
            map.put("description", obj.get("fdescription"));
            map.put("status", "success");
            map.put("fattachmentpanel", obj.get("fattachmentpanel"));
            map.put("pk", obj.get("FInterID"));//单据主键
            Timestamp createdate = (Timestamp) obj.get("fcreatetime");
            if (createdate != null) {
                map.put("createdate", createdate.getTime());
            }
            DynamicObject creator = (DynamicObject) obj.get("FCREATEMEN");
            if (creator != null) {
                // The creator is shown by the value of the name property defined on its basedata
                // type.
                map.put("creator", creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
            }
            modifyAttachmentUid(map);
            data.add(map);
        }
        return data;
    }

    /**
     * 递归找到目标控件中的所有附件控件key
     *
     * @param control        目标控件
     * @param attachmentKeys 收集到的附件控件key
     */
    public static void findAttachments(Control control, Set<String> attachmentKeys) {
        // Containers are searched recursively, so panels nested at any depth are found; duplicate
        // keys collapse in the set.
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                findAttachments(item, attachmentKeys);
            }
        } else if (control instanceof AttachmentPanel) {
            attachmentKeys.add(control.getKey());
        }
    }

    /**
     * For each attachment panel, drops rows with a repeated uid and rebinds them. Without
     * permission the panel is rebound empty, and with disabledAttach set the panel is disabled.
     */
    public static void removeRepeatAttachments(IFormView view, boolean disabledAttach) {
        Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
        findAttachments(view.getRootControl(), attachKeys);
        if (attachKeys.isEmpty()) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String entityNumber = view.getEntityId();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        attachKeys.forEach(attachKey -> {
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId, entityNumber, clientViewProxy, view);
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8", view, false, attachKey, clientViewProxy);

            AttachmentPanel attachmentPanel = view.getControl(attachKey);
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            //删除重复行
            removeRepeatAttachmentsForList(attachmentData);
            attachmentPanel.bindData(attachmentData);
            // 如果有附件权限则补数据，否则就空着
            if (!hasPermission) {
                // This second bind replaces the deduplicated rows, so a panel the user has no
                // permission for shows no files.
                attachmentPanel.bindData(Lists.newArrayList());
            }
            if (disabledAttach) {
                view.setEnable(Boolean.FALSE, new String[]{attachKey});
            }
        });
    }

    /**
     * Same rule as in saveAttachmentInfoToOp: the first row per uid survives. Rows are removed in
     * place through the iterator, so the list must be modifiable.
     */
    private static void removeRepeatAttachmentsForList(List<Map<String, Object>> attachmentData) {
        //删除重复行
        Set<String> uidSet = Sets.newHashSetWithExpectedSize(16);
        Iterator<Map<String, Object>> it = attachmentData.iterator();
        while (it.hasNext()) {
            Map<String, Object> mapData = it.next();
            String uid = (String) mapData.get("uid");
            if (uidSet.contains(uid)) {
                it.remove();
            } else {
                uidSet.add(uid);
            }
        }
    }
}
