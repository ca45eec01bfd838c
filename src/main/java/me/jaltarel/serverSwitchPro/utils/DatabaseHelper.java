package me.jaltarel.serverSwitchPro.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jaltarel.serverSwitchPro.Main;

/**
 * Runs SQL over the plugin's database connection, binding every value as a parameter.
 * SQL errors are logged, not thrown, so modules can call it from initialize() without a try.
 */
public class DatabaseHelper {
    private final Main plugin;

    public DatabaseHelper(Main plugin) {
        this.plugin = plugin;
    }

    public void createTableIfNotExists(String sql) {
        try (Statement stmt = plugin.getDatabaseConnection().createStatement()) {
            stmt.executeUpdate(sql);
        } catch (SQLException e) {
            plugin.getLogger().severe("Error creating table: " + e.getMessage());
        }
    }

    /**
     * @return the number of rows changed, or -1 when the statement failed
     */
    public int executeUpdate(String sql, Object... params) {
        try (PreparedStatement stmt = prepare(sql, params)) {
            return stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error executing update: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Rows as maps keyed by column label. BOOLEAN (TINYINT(1)) columns come back as numbers.
     */
    public List<Map<String, Object>> executeQueryToList(String sql, Object... params) {
        try {
            return query(sql, params);
        } catch (SQLException e) {
            plugin.getLogger().severe("Error executing query: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * The same rows, but a failed query throws, for callers that must not take a failure for no rows.
     */
    public List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    int type = meta.getColumnType(i);
                    Object value = type == Types.BIT || type == Types.BOOLEAN ? rs.getInt(i) : rs.getObject(i);
                    row.put(meta.getColumnLabel(i), rs.wasNull() ? null : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * @return the first row, or an empty map when there is none
     */
    public Map<String, Object> executeQuerySingleRow(String sql, Object... params) {
        List<Map<String, Object>> rows = executeQueryToList(sql, params);
        return rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        Connection connection = plugin.getDatabaseConnection();
        if (connection == null) {
            throw new SQLException("No database connection");
        }
        PreparedStatement stmt = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
