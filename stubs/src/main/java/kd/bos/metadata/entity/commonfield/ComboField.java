// Stand-in for the host platform's design-time combo field, with its items.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem {
    private final List<ComboItem> items = new ArrayList<>();

    public ComboField(String key, LocaleString name) {
        super(key, name);
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
