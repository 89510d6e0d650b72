/*
 * Stand-in for the platform's LOV (list of values) service (not part of this project): the rows of
 * the LOV's SQL, from its LovIndex in CachedClient or as given.
 */
package com.nortezo.services.lov;

import com.nortezo.services.lov.model.LovIndex;
import com.nortezo.services.query.QueryServiceImpl;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class LovServiceImpl implements LovService {

    public List<Map<String, Object>> getLovItems(String lovId) throws SQLException {
        LovIndex lovIndex = LovManager.getLovIndex(lovId);
        if (lovIndex == null) {
            throw new IllegalArgumentException("LOV不存在: " + lovId);
        }
        return getLovItemsBySQL(lovIndex.getLovSql());
    }

    public List<Map<String, Object>> getLovItemsBySQL(String sql) throws SQLException {
        return QueryServiceImpl.queryForList(sql);
    }
}
