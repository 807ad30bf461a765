/*
 * Parses the property anew on each call into a fresh set, trimming names and dropping blanks. For
 * example, " a, ,b" gives {a, b}, and an unset property gives an empty set.
 */
package kd.bos.mq.pigeon;

import java.util.HashSet;
import java.util.Set;

/**
 * 未配置路由的队列（mq.pigeon.noroute.queues，逗号分隔），其消息先写入待办表。
 */
public class PigeonQueueManager {

    public static Set<String> getNoRouteQueueNameSet() {
        Set<String> queues = new HashSet<>();
        for (String q : System.getProperty("mq.pigeon.noroute.queues", "").split(",")) {
            if (!q.trim().isEmpty()) {
                queues.add(q.trim());
            }
        }
        return queues;
    }
}
