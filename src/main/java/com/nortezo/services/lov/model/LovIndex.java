/*
 * Serializable holder of the SQL that lists a value list's items; callers store it in CachedClient
 * under the LOV id plus _lov.
 */
package com.nortezo.services.lov.model;

import java.io.Serializable;

/**
 * 值列表（LOV）索引
 */
public class LovIndex implements Serializable {
    private static final long serialVersionUID = 1L;

    private String lovSql;

    public LovIndex(String lovSql) {
        this.lovSql = lovSql;
    }

    public String getLovSql() {
        return lovSql;
    }
}
