/*
 * Caches values for a fixed number of seconds after insertion, using the insert time stored in
 * each entry. Expiry is checked lazily on get, and every put first sweeps out all expired entries.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带过期时间的缓存：条目在放入后经过指定秒数失效。
 */
public class TimeCacheMap<V> {
    private final long expireMillis;
    private final Map<Object, Entry<V>> map = new ConcurrentHashMap<>();

    public TimeCacheMap(int seconds) {
        this.expireMillis = seconds * 1000L;
    }

    public V get(Object key) {
        Entry<V> e = map.get(key);
        if (e == null) {
            return null;
        }
        // The check is strictly greater, so with 0 seconds an entry still reads back within the
        // same millisecond. remove(key, e) leaves untouched any newer entry put for the key in the
        // meantime.
        if (System.currentTimeMillis() - e.time > expireMillis) {
            map.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(Object key, V value) {
        map.values().removeIf(e -> System.currentTimeMillis() - e.time > expireMillis);
        map.put(key, new Entry<>(value));
    }

    public V remove(Object key) {
        Entry<V> e = map.remove(key);
        return e == null ? null : e.value;
    }

    private static class Entry<V> {
        final V value;
        final long time = System.currentTimeMillis();

        Entry(V value) {
            this.value = value;
        }
    }
}
