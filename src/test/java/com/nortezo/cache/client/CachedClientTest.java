/*
 * Checks that getUserChangeKeys reports keys set or deleted after a given moment, but not keys
 * changed before it.
 */
package com.nortezo.cache.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class CachedClientTest {

    @Test
    public void givesTheKeysSetOrDeletedAfterATime() throws Exception {
        CachedClient cache = CachedClient.getInstance();
        cache.set("cached_before", 1);
        // The sleeps put since in its own millisecond, so the strictly-later comparison separates
        // the two keys cleanly.
        Thread.sleep(5);
        long since = System.currentTimeMillis();
        Thread.sleep(5);
        cache.set("cached_after", 2);
        cache.delete("cached_before");

        List<String> keys = cache.getUserChangeKeys(since);
        assertTrue(keys.contains("cached_after"));
        assertTrue(keys.contains("cached_before"));
        // Asked with the current time, no earlier change counts, because the comparison is
        // strictly later.
        assertFalse(cache.getUserChangeKeys(System.currentTimeMillis()).contains("cached_after"));
        assertEquals(2, cache.get("cached_after", true));
    }
}
