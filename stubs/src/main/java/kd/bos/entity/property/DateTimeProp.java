// Stand-in for the host platform's date-time property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
