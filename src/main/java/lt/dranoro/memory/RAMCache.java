/*
 * Wraps an LruCache of RAMObject records whose byte budget comes from Config.MAX_RAM_CACHE_SIZE.
 * Each entry is weighed by its declared size, and least recently used entries are evicted beyond
 * the budget; reads also check exact class and expiry.
 */
package lt.dranoro.memory;

import android.util.LruCache;

import lt.dranoro.Config;
import lt.dranoro.utils.L;

/**
 * Cache object that persists in memory and can lose its content at any moment.
 */
public class RAMCache {

    /**
     * Object record that has object itself, its size and validation time.
     */
    public static class RAMObject {
        public Object object;
        /**
         * Weight counted against the limit; MemoryManager passes the byte length or rowBytes times
         * height.
         */
        public int size;
        public long validUntil = 0;

        public RAMObject(Object object, int size, long validUntil) {
            this.object = object;
            this.size = size;
            this.validUntil = validUntil;
        }
    }

    /* One megabyte in bytes */
    private static float B_IN_MB = 1048576.0f;

    private LruCache<String, RAMObject> cache = null;

    public RAMCache() {
        L.d("RAM cache will use up to %f MB.", Config.MAX_RAM_CACHE_SIZE / B_IN_MB);
        // Because sizeOf returns each object's size, the maximum is a byte budget rather than an
        // entry count.
        cache = new LruCache<String, RAMObject>(Config.MAX_RAM_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, RAMObject obj) {
                // This is used to count size of all the objects and force designated limit
                return obj.size;
            }
        };
    }

    /**
     * Sets max allowed RAM for cache in bytes.
     * @param limit Max allowed RAM memory for cache.
     */
    public synchronized void setLimit(int limit) {
        // Shrinking the limit evicts entries immediately until the total fits.
        this.cache.resize(limit);
        L.d("RAM cache will use up to %f MB.", limit / B_IN_MB);
    }

    /**
     * @param name Name of saved object.
     * @return Object, or null when it is missing, of another class or expired.
     * @see LruCache#get(Object)
     */
    public synchronized RAMObject get(String name, Class<?> requiredClass) {
        RAMObject obj = cache.get(name);
        // The class is compared exactly, so a subclass of requiredClass is rejected; expired
        // records are not removed here and keep using space until evicted or cleared.
        if (obj != null && obj.object != null && obj.object.getClass() == requiredClass
                && obj.validUntil >= System.currentTimeMillis()) {
            return obj;
        }
        return null;
    }

    /**
     * @param name      Name of RAMObject.
     * @param obj Object to be saved in RAM cache.
     * @see LruCache#put(Object, Object)
     */
    public synchronized void put(String name, RAMObject obj) {
        // Replacing an existing name drops the old record's size from the total.
        cache.put(name, obj);
        L.d("RAM cache size is %f/%f MB.", cache.size() / B_IN_MB, cache.maxSize() / B_IN_MB);
    }

    /**
     * @see LruCache#evictAll()
     */
    public synchronized void clear() {
        cache.evictAll();
    }

}
