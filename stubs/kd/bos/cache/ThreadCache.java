/* Stand-in for the platform's per-thread cache. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    /** Returns the value held for key on this thread, else the supplier's, kept for later calls when keep is true. */
    public static Object get(String key, Supplier<?> supplier, boolean keep) {
        Map<String, Object> map = values.get();
        if (map.containsKey(key))
            return map.get(key);
        Object value = supplier.get();
        if (keep)
            map.put(key, value);
        return value;
    }
}
