// Part of the host stand-in: reads a data file into the store and the SQL database, replacing what
// they held (and forgetting the events, disabled jobs and transactions recorded so far). The file is JSON: {"<entity>": [ {field: value} ], "tables": {"<table>": [ {column:
// value} ]}}; a reference is given by id, an entry as an array of rows, a multi-basedata as an
// array of ids, a multi-language text as a string or {language: text}, dates as yyyy-MM-dd.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public final class DataLoader {
    private DataLoader() {
    }

    public static void load(String path) throws IOException {
        loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static void load(InputStream in) throws IOException {
        loadJson(new String(Schema.readAll(in), StandardCharsets.UTF_8));
    }

    private static void loadJson(String json) {
        Store.clear();
        SqlDb.clear();
        EventServiceHelper.triggered().clear();
        Scheduler.disabledJobs().clear();
        Scheduler.disabledSchedules().clear();
        TX.history().clear();
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String key : data.keySet()) {
            if ("tables".equals(key)) {
                JSONObject tables = data.getJSONObject(key);
                for (String table : tables.keySet()) {
                    SqlDb.insert(table, rows(tables.getJSONArray(table)));
                }
                continue;
            }
            for (Object record : data.getJSONArray(key)) {
                DynamicObject object = new DynamicObject(Schema.type(key));
                fill(object, (JSONObject) record);
                Store.save(object);
            }
        }
    }

    private static void fill(DynamicObject object, JSONObject values) {
        for (String field : values.keySet()) {
            DynamicProperty property = object.getDataEntityType().getProperty(field);
            Object value = values.get(field);
            if (property == null) {
                throw new IllegalArgumentException(object.getDataEntityType().getName() + " has no field " + field);
            }
            if ("entry".equals(property.getKind())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field);
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if ("mulbasedata".equals(property.getKind())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field);
                for (Object id : (JSONArray) value) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (value instanceof JSONObject) {
                Map<String, String> texts = new LinkedHashMap<>();
                ((JSONObject) value).forEach((lang, text) -> texts.put(lang, String.valueOf(text)));
                object.set(field, LocaleString.fromMap(texts));
            } else {
                object.set(field, value);
            }
        }
    }

    private static List<Map<String, Object>> rows(JSONArray array) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object item : array) {
            Map<String, Object> row = new LinkedHashMap<>();
            ((JSONObject) item).forEach((column, value) -> row.put(column, isDate(value)
                    ? java.sql.Date.valueOf(value.toString()) : value));
            rows.add(row);
        }
        return rows;
    }

    private static boolean isDate(Object value) {
        return value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}");
    }
}
