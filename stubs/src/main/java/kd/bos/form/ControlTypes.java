// Stand-in for the host platform's control factory: reads control JSON ({"type", "key", "items"},
// as FormMetadataCache writes it) back into Control, Container, BillList and ListColumn objects.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;

/**
 * Nested items are read only into Container types (Container and BillList); any other or missing
 * type becomes a plain Control, and its items are dropped.
 */
public class ControlTypes {
    private ControlTypes() {
    }

    public static Control fromJsonString(String json) {
        return read(JSON.parseObject(json));
    }

    private static Control read(JSONObject json) {
        String type = json.getString("type");
        Control control;
        if ("BillList".equals(type)) {
            control = new BillList();
        } else if ("Container".equals(type)) {
            control = new Container();
        } else if ("ListColumn".equals(type)) {
            control = new ListColumn();
        } else {
            control = new Control();
        }
        control.setKey(json.getString("key"));
        JSONArray items = json.getJSONArray("items");
        if (items != null && control instanceof Container) {
            for (int i = 0; i < items.size(); i++) {
                ((Container) control).getItems().add(read(items.getJSONObject(i)));
            }
        }
        return control;
    }
}
