/* Stand-in for the platform's cache factory: one shared factory, one local cache per region and type. */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory common = new CacheFactory();
    private final Map<List<String>, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return common;
    }

    /** Returns the cache of this region and type, created with info on first use. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return caches.computeIfAbsent(List.of(region, type), k -> new LocalMemoryCache(info));
    }
}
