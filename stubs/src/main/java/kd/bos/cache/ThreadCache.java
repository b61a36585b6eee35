// Stand-in for the host platform: values cached for the current thread, cleared after each operation.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<?> loader) {
        return CACHE.get().computeIfAbsent(key, k -> loader.get());
    }

    public static void clear() {
        CACHE.remove();
    }
}
