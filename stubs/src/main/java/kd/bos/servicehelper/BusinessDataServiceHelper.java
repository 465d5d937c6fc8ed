// Stand-in for the host platform's business-data service: new, empty records of an entity.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
    }
}
