// Stand-in for the host platform's user reference property.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
