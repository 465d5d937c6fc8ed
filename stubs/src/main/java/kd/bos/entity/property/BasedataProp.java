// Stand-in for the host platform's basedata (reference) property.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
}
