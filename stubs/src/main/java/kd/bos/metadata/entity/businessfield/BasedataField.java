// Stand-in for the host platform's design-time base-data field, with the property it displays.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem {
    private final String displayProp;

    public BasedataField(String key, LocaleString name, String displayProp) {
        super(key, name);
        this.displayProp = displayProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }
}
