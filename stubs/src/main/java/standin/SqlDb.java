// Part of the host stand-in: the one in-memory H2 database behind the raw SQL (HRDBUtil), reached
// through plain JDBC. A table is created on its first insert from the rows' columns: whole numbers
// BIGINT, other numbers DECIMAL, booleans CHAR(1) holding '1'/'0', java.sql.Date DATE, other dates
// TIMESTAMP, anything else VARCHAR. A later insert adds the columns the table lacks.
package standin;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SqlDb {
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private SqlDb() {
    }

    /** The open connection to the database (auto-commit). */
    public static synchronized Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL);
        }
        return connection;
    }

    /** Adds rows to a table, creating the table (or its missing columns) first. */
    public static synchronized void insert(String table, List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<String> columns = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            for (String column : row.keySet()) {
                columns.add(name(column));
            }
        }
        try {
            Set<String> existing = columnsOf(table);
            try (Statement statement = connection().createStatement()) {
                for (String column : columns) {
                    if (existing.isEmpty()) {
                        break;
                    }
                    if (!existing.contains(column)) {
                        statement.execute("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " "
                                + sqlType(firstValue(rows, column)));
                    }
                }
                if (existing.isEmpty()) {
                    List<String> definitions = new ArrayList<>();
                    for (String column : columns) {
                        definitions.add(quote(column) + " " + sqlType(firstValue(rows, column)));
                    }
                    statement.execute("CREATE TABLE " + quote(table) + " (" + String.join(", ", definitions) + ")");
                }
            }
            for (Map<String, Object> row : rows) {
                List<String> names = new ArrayList<>();
                List<String> marks = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    names.add(quote(name(entry.getKey())));
                    marks.add("?");
                    values.add(entry.getValue() instanceof Boolean ? ((Boolean) entry.getValue() ? "1" : "0") : entry.getValue());
                }
                String sql = "INSERT INTO " + quote(table) + " (" + String.join(", ", names) + ") VALUES ("
                        + String.join(", ", marks) + ")";
                try (PreparedStatement statement = connection().prepareStatement(sql)) {
                    bind(statement, values.toArray());
                    statement.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot fill table " + table + ": " + e.getMessage(), e);
        }
    }

    /** Drops every table. */
    public static synchronized void clear() {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot clear the SQL database: " + e.getMessage(), e);
        }
    }

    /** Binds parameters in order; a java.util.Date that is not already a SQL type goes as a timestamp. */
    public static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }

    private static Set<String> columnsOf(String table) throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        try (ResultSet rs = connection().getMetaData().getColumns(null, null, name(table), null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME"));
            }
        }
        return columns;
    }

    private static Object firstValue(List<Map<String, Object>> rows, String column) {
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                if (name(entry.getKey()).equals(column) && entry.getValue() != null) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private static String sqlType(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger) {
            return "BIGINT";
        }
        if (value instanceof Number) {
            return "DECIMAL(38, 10)";
        }
        if (value instanceof Boolean) {
            return "CHAR(1)";
        }
        if (value instanceof java.sql.Date) {
            return "DATE";
        }
        if (value instanceof Date) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** Unquoted SQL names are upper case in H2, so tables and columns are created that way. */
    private static String name(String identifier) {
        if (!identifier.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a plain SQL name: " + identifier);
        }
        return identifier.toUpperCase(Locale.ROOT);
    }

    private static String quote(String identifier) {
        return "\"" + name(identifier) + "\"";
    }
}
