// Stand-in for the host platform's logger factory. Loggers print to the console: info and warn to
// System.out, error to System.err, "{}" filled in order from the arguments, and a trailing
// Throwable argument printed with its stack trace.
package kd.bos.logging;

import java.io.PrintStream;

/**
 * Each logger is named by the class's simple name. Placeholders beyond the arguments stay as a
 * literal "{}" and surplus arguments are dropped. A trailing Throwable can fill a placeholder and
 * still has its trace printed. Each entry prints under a lock on its stream, so a message and its
 * trace stay together.
 */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new ConsoleLog(type.getSimpleName());
    }

    private static final class ConsoleLog implements Log {
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            print(System.out, "INFO", message, new Object[0]);
        }

        @Override
        public void info(String format, Object... args) {
            print(System.out, "INFO", format, args);
        }

        @Override
        public void warn(String message) {
            print(System.out, "WARN", message, new Object[0]);
        }

        @Override
        public void warn(String format, Object... args) {
            print(System.out, "WARN", format, args);
        }

        @Override
        public void error(String message) {
            print(System.err, "ERROR", message, new Object[0]);
        }

        @Override
        public void error(String message, Throwable error) {
            print(System.err, "ERROR", message, new Object[]{error});
        }

        @Override
        public void error(Throwable error) {
            print(System.err, "ERROR", String.valueOf(error), new Object[]{error});
        }

        private void print(PrintStream out, String level, String format, Object[] args) {
            StringBuilder text = new StringBuilder();
            int used = 0;
            int from = 0;
            String pattern = String.valueOf(format);
            for (int at; (at = pattern.indexOf("{}", from)) >= 0 && args != null && used < args.length; from = at + 2) {
                text.append(pattern, from, at).append(args[used++]);
            }
            text.append(pattern.substring(from));
            Throwable error = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            synchronized (out) {
                out.println("[" + level + "] " + name + " - " + text);
                if (error != null) {
                    error.printStackTrace(out);
                }
            }
        }
    }
}
