// Part of the host stand-in: the one in-memory H2 database behind the raw SQL (HRDBUtil), reached
// through plain JDBC. A table is created on its first insert from the rows' columns: whole numbers
// BIGINT, other numbers DECIMAL, booleans CHAR(1) holding '1'/'0', java.sql.Date DATE, other dates
// TIMESTAMP, anything else VARCHAR. A later insert adds the columns the table lacks. A table given
// no rows is empty: it gains each column a query names, so the query answers no rows.
// t_hbpm_positionrelation is the table behind the hbpm_positionrelation entity, refilled from the
// store before each query.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class SqlDb {
    private static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";
    private static final String RELATION_TABLE = "t_hbpm_positionrelation";
    /** H2's error code for a column that a statement names and its tables lack. */
    private static final int COLUMN_NOT_FOUND = 42122;
    private static final Pattern MISSING_COLUMN = Pattern.compile("Column \"(?:[^\"]*\\.)?([^\".]+)\" not found");
    private static final Set<String> EMPTY_TABLES = new HashSet<>();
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
            execute("CREATE TABLE IF NOT EXISTS " + quote(table) + " ()");
            EMPTY_TABLES.add(name(table));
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
        execute("DROP ALL OBJECTS");
        EMPTY_TABLES.clear();
    }

    /** Refills the table behind the reporting-relation entity from the store's records as they are now. */
    public static synchronized void mirrorEntities() {
        execute("DROP TABLE IF EXISTS " + quote(RELATION_TABLE));
        execute("CREATE TABLE " + quote(RELATION_TABLE) + " (FPOSITIONID BIGINT, FPARENTID BIGINT,"
                + " FREPORTINGTYPEID BIGINT, FSTARTDATE TIMESTAMP, FENDDATE TIMESTAMP)");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject relation : Store.select("hbpm_positionrelation", null)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("fpositionid", relation.getLong("role"));
            row.put("fparentid", relation.getLong("parent"));
            row.put("freportingtypeid", relation.getLong("reportingtype"));
            row.put("fstartdate", relation.getDate("startdate"));
            row.put("fenddate", relation.getDate("enddate"));
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            insert(RELATION_TABLE, rows);
        }
    }

    /**
     * When a query failed on a column that an empty table it names lacks, adds that column to
     * those tables and answers true: the query can then run again.
     */
    public static synchronized boolean addMissingColumn(String sql, SQLException failure) {
        Matcher matcher = MISSING_COLUMN.matcher(String.valueOf(failure.getMessage()));
        if (failure.getErrorCode() != COLUMN_NOT_FOUND || !matcher.find()) {
            return false;
        }
        boolean added = false;
        try {
            for (String table : EMPTY_TABLES) {
                if (sql.toUpperCase(Locale.ROOT).contains(table) && !columnsOf(table).contains(matcher.group(1))) {
                    execute("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(matcher.group(1)) + " VARCHAR");
                    added = true;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the columns of an empty table: " + e.getMessage(), e);
        }
        return added;
    }

    private static void execute(String sql) {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot run " + sql + ": " + e.getMessage(), e);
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
