// Stand-in for the host platform's metadata service, answered from the schema resources.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Schema;

public class MetadataServiceHelper {
    /** The type of an entity number, or null for one the schema does not hold. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Schema.type(entityNumber);
    }
}
