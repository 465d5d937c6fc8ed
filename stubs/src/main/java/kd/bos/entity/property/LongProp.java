// Stand-in for the host platform's long property; a ref-id one is the hidden id column (x_id) of
// the reference x.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public boolean isRefId() {
        return "refid".equals(getKind());
    }
}
