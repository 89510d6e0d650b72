/*
 * Reads name=value hints written as --{...} comments inside SQL text.
 */
package com.nortezo.commons.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL注释中的参数，形如 --{name=value}
 */
public class SqlParameter {
    /**
     * Names stop at '=', '}' or whitespace, and values are trimmed and cannot hold '}'. For
     * example, "-- { region = 50 }" gives the name region and the value 50, and the first match
     * with the asked name wins.
     */
    private static final Pattern PARAMETER = Pattern.compile("--\\s*\\{\\s*([^=}\\s]+)\\s*=\\s*([^}]*?)\\s*\\}");

    private String sql;

    public SqlParameter(String sql) {
        this.sql = sql;
    }

    /**
     * @return 参数 name 的值，没有时为 null
     */
    public String getParam(String name) {
        Matcher matcher = PARAMETER.matcher(sql);
        while (matcher.find()) {
            if (matcher.group(1).equals(name)) {
                return matcher.group(2);
            }
        }
        return null;
    }
}
