// Stand-in for the host platform's multi-language text property.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
}
