// Stand-in for the platform's StickySessionConsistentHashingManager: one ring per queue and host list.
package kd.bos.stickysession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StickySessionConsistentHashingManager {
    private static final Map<String, ConsistentHashingBucketWrapper<String>> BUCKETS = new ConcurrentHashMap<>();

    public static ConsistentHashingBucketWrapper<String> getOrCreateMqHashingBucket(String queue, List<String> hosts) {
        return BUCKETS.computeIfAbsent(queue + hosts, k -> new ConsistentHashingBucketWrapper<>(hosts));
    }
}
