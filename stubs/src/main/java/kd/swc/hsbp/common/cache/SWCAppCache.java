// Stand-in for the payroll base library's application cache: one in-memory map per region, shared
// by all threads.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, key -> new SWCAppCache());
    }

    /** Every region's values, for the runner to print. */
    public static Map<String, Map<String, Object>> regions() {
        Map<String, Map<String, Object>> regions = new TreeMap<>();
        REGIONS.forEach((region, cache) -> regions.put(region, cache.values));
        return regions;
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
