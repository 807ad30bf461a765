/*
 * Keeps, per queue, the set of message ids in flight. An id added twice is held once, and removal
 * from an unknown queue does nothing.
 */
package kd.bos.mq.stat;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各队列正在消费的消息。
 */
public class ConsumerStats {
    private static final Map<String, Set<String>> active = new ConcurrentHashMap<>();

    public static void incrementActiveCount(String queue, String messageId) {
        active.computeIfAbsent(queue, k -> ConcurrentHashMap.newKeySet()).add(messageId);
    }

    public static void decrementActiveCount(String queue, String messageId) {
        Set<String> ids = active.get(queue);
        if (ids != null) {
            ids.remove(messageId);
        }
    }
}
