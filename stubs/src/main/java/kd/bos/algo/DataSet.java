// Stand-in for the host platform's one-pass row cursor over a query result.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();
}
