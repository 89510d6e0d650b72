/*
 * Stand-in for the platform's query service (not part of this project): its interface.
 */
package com.nortezo.services.query;

import java.util.List;
import java.util.Map;

public interface QueryService {

    /**
     * @return 查询请求的SQL所得的行
     */
    List<Map<String, Object>> pageQuery(QueryRequest queryRequest) throws Exception;
}
