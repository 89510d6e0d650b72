/*
 * Serializable query description holding SQL or MDX text, an optional server name and a query URI,
 * each null until set. In the tests, a set server name picks the server ahead of the tables in the
 * SQL, and setting MDX makes the server URL lookup clear the SQL.
 */
package com.nortezo.services.query;

import java.io.Serializable;

/**
 * 查询请求
 */
public class QueryRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serverName;
    private String sql;
    private String mdx;
    private String queryURI;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getMdx() {
        return mdx;
    }

    public void setMdx(String mdx) {
        this.mdx = mdx;
    }

    public String getQueryURI() {
        return queryURI;
    }

    public void setQueryURI(String queryURI) {
        this.queryURI = queryURI;
    }
}
