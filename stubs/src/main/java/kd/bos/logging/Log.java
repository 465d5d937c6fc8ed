// Stand-in for the host platform's logger. Messages take "{}" placeholders, filled in order.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);
}
