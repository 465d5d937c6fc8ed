// Stand-in for the host platform's property metadata (kd.bos.dataentity.metadata.IDataEntityProperty).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    LocaleString getDisplayName();

    boolean isDbIgnore();

    void setValueFast(Object dataEntity, Object value);
}
