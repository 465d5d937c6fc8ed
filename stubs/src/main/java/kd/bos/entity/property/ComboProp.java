// Stand-in for the host platform's combo property, with its items (value -> caption).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public Map<String, String> getItems() {
        return items;
    }
}
