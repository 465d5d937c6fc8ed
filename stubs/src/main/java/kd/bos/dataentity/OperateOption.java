// Stand-in for the host platform's operation options: string variables carried by an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
