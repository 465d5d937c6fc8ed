// Stand-in for the host platform's multi-basedata property: rows holding fbasedataid / fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
}
