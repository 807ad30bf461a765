/*
 * Tracks, per queue, a list that holds this machine's IP address while it consumes. regist adds
 * the address at most once, and unregist removes it.
 */
package kd.bos.mq.rabbit.stickysession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.NetAddressUtils;

/**
 * 粘性会话：各队列上正在消费的机器地址。
 */
public class RabbitConsumerManager {
    private static final Map<String, CopyOnWriteArrayList<String>> queueHosts = new ConcurrentHashMap<>();

    public static void regist(String queue) {
        queueHosts.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).addIfAbsent(NetAddressUtils.getLocalIpAddress());
    }

    public static void unregist(String queue) {
        List<String> hosts = queueHosts.get(queue);
        if (hosts != null) {
            hosts.remove(NetAddressUtils.getLocalIpAddress());
        }
    }

    public static List<String> getQueueHostList(String queue) {
        // Returns the live list, so later changes show through. It is null for a queue never
        // registered, and empty after unregist.
        return queueHosts.get(queue);
    }
}
