/*
 * Stand-in for the platform's report service (not part of this project): the rows of the report's SQL,
 * kept in CachedClient under reportURI + "_sql".
 */
package com.nortezo.services.report;

import com.nortezo.cache.client.CachedClient;
import com.nortezo.services.query.QueryServiceImpl;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class ReportServiceImpl implements ReportService {

    public List<Map<String, Object>> getReportData(String reportURI) throws SQLException {
        String sql = (String) CachedClient.getInstance().get(reportURI + "_sql");
        if (sql == null) {
            throw new IllegalArgumentException("报表没有SQL: " + reportURI);
        }
        return QueryServiceImpl.queryForList(sql);
    }
}
