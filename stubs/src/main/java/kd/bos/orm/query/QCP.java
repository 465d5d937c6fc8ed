// Stand-in for the host platform's compare-operator tokens of QFilter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String less_than_or_equals = "<=";
}
