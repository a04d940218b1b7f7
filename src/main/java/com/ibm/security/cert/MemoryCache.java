package com.ibm.security.cert;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxEntries values that drops the least recently used first. A value older
 * than the lifetime, in seconds, is gone; a lifetime of 0 keeps values until they are dropped.
 */
public class MemoryCache {

    private final Map<Object, Entry> entries;

    private final long lifetimeMillis;

    public MemoryCache(final int maxEntries, int lifetimeSeconds) {
        // 1000L keeps the product in long; an int product would overflow from 2147484 seconds up.
        this.lifetimeMillis = lifetimeSeconds * 1000L;
        // Access order: get moves an entry to the newest end, so eviction drops the least recently
        // read or written.
        this.entries = new LinkedHashMap<Object, Entry>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Object, Entry> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public Object get(Object key) {
        Entry entry = entries.get(key);
        if (entry == null)
            return null;
        // Expired entries go only when read. A read refreshes recency but not age, which restarts
        // only on put.
        if (lifetimeMillis > 0 && System.currentTimeMillis() - entry.created >= lifetimeMillis) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public void put(Object key, Object value) {
        entries.put(key, new Entry(value));
    }

    private static class Entry {
        final Object value;
        final long created = System.currentTimeMillis();

        Entry(Object value) {
            this.value = value;
        }
    }
}
