// Stand-in for the HR platform's raw-SQL helper: runs the given statement with its parameters, as
// written, on the stand-in's in-memory H2 database (standin.SqlDb), filled from the data file's
// "tables" section and, for the reporting relations, from the store's records.
package kd.hr.hbp.common.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import standin.ListDataSet;
import standin.SqlDb;

public class HRDBUtil {
    private HRDBUtil() {
    }

    /** The whole result, read into a DataSet whose columns are found by name, ignoring case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ListDataSet dataSet = new ListDataSet();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                dataSet.add(row);
            }
            return dataSet;
        });
    }

    /** Hands the forward-only result set to the handler and returns what it makes of it. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (SqlDb.class) {
            SqlDb.mirrorEntities();
            try (PreparedStatement statement = SqlDb.connection().prepareStatement(sql)) {
                SqlDb.bind(statement, params);
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (SQLException e) {
                if (SqlDb.addMissingColumn(sql, e)) {
                    return query(route, sql, params, handler);
                }
                throw new KDException(new ErrorCode("hr.db.error", "SQL failed on route " + route + ": " + e.getMessage()
                        + " (a table the SQL reads comes from the data file's \"tables\" section)"));
            }
        }
    }
}
