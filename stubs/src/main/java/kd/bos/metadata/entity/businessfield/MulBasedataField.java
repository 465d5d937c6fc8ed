// Stand-in for the host platform's design-time multi-select base-data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;

public class MulBasedataField extends BasedataField {
    public MulBasedataField(String key, LocaleString name, String displayProp) {
        super(key, name, displayProp);
    }
}
