// Stand-in for the host platform's save service: each record goes to the store of its own entity.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }
}
