/*
 * Checks MemoryCache's two ways of losing a value: eviction of the least recently used entry once
 * the count exceeds the maximum, and expiry once an entry's age reaches the lifetime.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MemoryCacheTest {

    @Test
    public void dropsTheLeastRecentlyUsedValueWhenFullAndKeepsValuesWithLifetimeZero() {
        MemoryCache cache = new MemoryCache(2, 0);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading "a" makes it the most recently used, so adding "c" to a cache holding 2 evicts
        // "b" instead.
        cache.get("a");
        cache.put("c", 3);
        assertEquals(1, cache.get("a"));
        assertNull(cache.get("b"));
        assertEquals(3, cache.get("c"));
    }

    @Test
    public void valuesOlderThanTheLifetimeAreGone() throws Exception {
        MemoryCache cache = new MemoryCache(2, 1);
        cache.put("a", 1);
        assertEquals(1, cache.get("a"));
        // 1100 ms is past the 1000 ms lifetime.
        Thread.sleep(1100);
        assertNull(cache.get("a"));
    }
}
