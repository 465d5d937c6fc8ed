// Stand-in for the host platform's design-time entity metadata: the entity's items in design order.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final List<EntityItem> items = new ArrayList<>();

    public List<EntityItem> getItems() {
        return items;
    }
}
