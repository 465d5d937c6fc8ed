// Stand-in for the HR platform's thread-safe map that accepts a null key and, when asked to,
// null values.
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> map;
    private final boolean allowNullValue;

    public NullableConcurrentHashMap(int initialCapacity, boolean allowNullValue) {
        this.map = Collections.synchronizedMap(new HashMap<>(initialCapacity));
        this.allowNullValue = allowNullValue;
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        if (value == null && !allowNullValue) {
            throw new NullPointerException("Null value for key " + key);
        }
        return map.put(key, value);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
