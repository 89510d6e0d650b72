/*
 * A singleton map from string keys to values, plus a second map that stamps each key with the
 * clock time of its last set or delete, so callers can ask which keys changed after a given
 * moment.
 */
package com.nortezo.cache.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存，同一JVM中的代码共享；记录每个键最后一次设置或删除的时间
 */
public class CachedClient {
    private static final CachedClient instance = new CachedClient();

    private Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private Map<String, Long> changeTimes = new ConcurrentHashMap<String, Long>();

    public static CachedClient getInstance() {
        return instance;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * The reload flag does not change the answer; this is the same lookup as get(key).
     */
    public Object get(String key, boolean reload) {
        return get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
        changeTimes.put(key, System.currentTimeMillis());
    }

    public void delete(String key) {
        values.remove(key);
        // A deleted key keeps its timestamp, so getUserChangeKeys still reports the deletion.
        changeTimes.put(key, System.currentTimeMillis());
    }

    /**
     * @param since 时间（毫秒）
     * @return 在此时间之后设置或删除的键
     */
    public List<String> getUserChangeKeys(long since) {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, Long> entry : changeTimes.entrySet()) {
            // Only strictly later times count: a key changed at 1000 is returned for since 999 but
            // not for since 1000.
            if (entry.getValue() > since) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }
}
