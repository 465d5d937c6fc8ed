// Stand-in for the host platform's design-time entity item (a field as the designer knows it).
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem {
    private final String key;
    private final LocaleString name;

    public EntityItem(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
