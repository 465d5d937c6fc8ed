// Part of the host stand-in: a plain form data model that the host would hand to the module's form
// helpers. It holds one record; setValue writes to it. A write outside beginInit/endInit marks the
// model changed, as a user edit would; setDataChanged sets that flag.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        if (initDepth == 0) {
            dataChanged = true;
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }
}
