// Stand-in for the host platform's entity metadata cache, answered from the schema resources.
package kd.bos.entity;

import standin.Schema;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Schema.type(entityNumber);
    }
}
