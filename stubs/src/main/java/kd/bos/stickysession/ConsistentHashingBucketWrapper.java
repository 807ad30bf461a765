// Stand-in for the platform's consistent-hash ring: each bucket holds many points on the ring.
package kd.bos.stickysession;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConsistentHashingBucketWrapper<T> {
    private static final int POINTS = 64;
    private final TreeMap<Integer, T> ring = new TreeMap<>();

    ConsistentHashingBucketWrapper(List<T> buckets) {
        for (T bucket : buckets) {
            for (int i = 0; i < POINTS; i++) {
                ring.put(hash(bucket + "#" + i), bucket);
            }
        }
    }

    /** The bucket at or after the key's point on the ring. */
    public T getNextBucket(String key) {
        Map.Entry<Integer, T> e = ring.ceilingEntry(hash(key));
        return (e == null ? ring.firstEntry() : e).getValue();
    }

    private static int hash(String s) {
        int h = s.hashCode() * 0x9E3779B9;
        return h ^ (h >>> 16);
    }
}
