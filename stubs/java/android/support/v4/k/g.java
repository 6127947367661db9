/* Stand-in for the obfuscated LRU cache of the Android support library (v4): hands on to android.util.LruCache. */
package android.support.v4.k;

import android.util.LruCache;

public class g<K, V> {

    private final LruCache<K, V> cache;

    public g(int maxSize) {
        cache = new LruCache<K, V>(maxSize) {
            @Override
            protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
                a(evicted, key, oldValue, newValue);
            }
        };
    }

    public final V a(K key) {
        return cache.get(key);
    }

    public final V a(K key, V value) {
        return cache.put(key, value);
    }

    public final void a() {
        cache.evictAll();
    }

    public final V b(K key) {
        return cache.remove(key);
    }

    /** Called when an entry is evicted, removed or replaced. */
    protected void a(boolean evicted, K key, V oldValue, V newValue) {
    }
}
