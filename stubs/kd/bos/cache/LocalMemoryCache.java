/*
 * Stand-in for the platform's in-process cache, handed on to Caffeine: entries expire the timeout
 * after they are written, and past the item limit the least used are dropped.
 */
package kd.bos.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

public class LocalMemoryCache {
    private final Cache<String, Object> cache;

    LocalMemoryCache(CacheConfigInfo info) {
        cache = Caffeine.newBuilder().expireAfterWrite(info.timeout, TimeUnit.SECONDS).maximumSize(info.maxItemSize).build();
    }

    public boolean contains(String key) {
        return cache.getIfPresent(key) != null;
    }

    public Object get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }
}
