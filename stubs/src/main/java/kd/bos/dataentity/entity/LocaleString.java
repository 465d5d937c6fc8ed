// Stand-in for the host platform's multi-language text value. The current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT_LANG = "zh_CN";

    public static LocaleString of(String text) {
        LocaleString value = new LocaleString();
        value.put(CURRENT_LANG, text);
        return value;
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString value = new LocaleString();
        if (map != null) {
            value.putAll(map);
        }
        return value;
    }

    @Override
    public String getLocaleValue() {
        String text = get(CURRENT_LANG);
        if (text != null && !text.isEmpty()) {
            return text;
        }
        for (Map.Entry<String, String> entry : entrySet()) {
            if (!"GLang".equals(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue();
            }
        }
        return text;
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
