/*
 * Stand-in for the platform's report service (not part of this project): its interface.
 */
package com.nortezo.services.report;

import java.util.List;
import java.util.Map;

public interface ReportService {

    List<Map<String, Object>> getReportData(String reportURI) throws Exception;
}
