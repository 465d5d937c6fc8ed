// Stand-in for the host platform's row of a DataSet; columns are found by name, ignoring case.
package kd.bos.algo;

public interface Row {
    Object get(String column);

    Long getLong(String column);

    Boolean getBoolean(String column);

    String getString(String column);
}
