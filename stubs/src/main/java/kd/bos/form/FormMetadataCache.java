// Stand-in for the host platform's form metadata cache. The list form of an entity is built from
// the list columns the schema gives it (standin.Schema.listColumnsOf): a BillList holding one
// container with a ListColumn per column, as control JSON that ControlTypes reads back.
package kd.bos.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.list.BillList;
import standin.Schema;

public class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** {"BillList": control JSON} for an entity with list columns, else null. */
    public static Map<String, Object> getListMeta(String entityId) {
        List<String> columns = Schema.listColumnsOf(entityId);
        if (columns == null) {
            return null;
        }
        JSONArray columnControls = new JSONArray();
        for (String column : columns) {
            columnControls.add(control("ListColumn", column, null));
        }
        JSONArray listItems = new JSONArray();
        listItems.add(control("Container", "listcolumns", columnControls));
        Map<String, Object> meta = new HashMap<>();
        meta.put(BillList.class.getSimpleName(), control("BillList", "billlist", listItems).toJSONString());
        return meta;
    }

    private static JSONObject control(String type, String key, JSONArray items) {
        JSONObject control = new JSONObject();
        control.put("type", type);
        control.put("key", key);
        if (items != null) {
            control.put("items", items);
        }
        return control;
    }
}
