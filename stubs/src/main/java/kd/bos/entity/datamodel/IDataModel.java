// Stand-in for the host platform's form data model: the record a form edits.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity();

    void setValue(String key, Object value);

    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);
}
