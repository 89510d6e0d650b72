/*
 * Stand-in for the platform's LOV (list of values) service (not part of this project): its interface.
 */
package com.nortezo.services.lov;

import java.util.List;
import java.util.Map;

public interface LovService {

    List<Map<String, Object>> getLovItems(String lovId) throws Exception;

    List<Map<String, Object>> getLovItemsBySQL(String sql) throws Exception;
}
