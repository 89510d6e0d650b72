/*
 * Stand-in for the platform's query service (not part of this project): runs the SQL through JDBC
 * on the database of the server's settings, "jdbc.url".
 */
package com.nortezo.services.query;

import com.nortezo.ServerConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryServiceImpl implements QueryService {

    public List<Map<String, Object>> pageQuery(QueryRequest queryRequest) throws SQLException {
        return queryForList(queryRequest.getSql());
    }

    /**
     * @return SQL所得的行，每行为列名到值的映射
     */
    public static List<Map<String, Object>> queryForList(String sql) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try (Connection connection = DriverManager.getConnection(ServerConfig.getInstance().getConfigProperty("jdbc.url"));
            ResultSet rs = connection.createStatement().executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
