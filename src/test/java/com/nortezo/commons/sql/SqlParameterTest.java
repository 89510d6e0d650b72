/*
 * Checks that a hint is read from an SQL comment even with text before it, and that an absent name
 * gives null.
 */
package com.nortezo.commons.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SqlParameterTest {

    @Test
    public void readsTheServerHintOfTheSqlComment() {
        SqlParameter parameter = new SqlParameter("\n--{server=pip} \nSELECT * FROM [dbo].[PFWK_SERVER]");
        assertEquals("pip", parameter.getParam("server"));
        assertNull(parameter.getParam("region"));
        // Without braces the comment is not a hint, so the result is null.
        assertNull(new SqlParameter("SELECT * FROM T -- server=pip").getParam("server"));
    }
}
