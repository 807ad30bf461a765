/*
 * Keeps process-wide queue state in static fields. It tracks which region-and-queue pairs were
 * declared on the broker, the running consumers by queue name, and the queue-name-to-appid
 * definitions loaded once from mqconfig.properties on the classpath. A missing file leaves the
 * definitions empty, while an unreadable one fails class initialization.
 */
package kd.bos.mq.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 队列管理：队列声明、运行中的消费者、队列定义（mqconfig.properties，队列名=appid）。
 */
public class QueueManager {
    private static final Set<String> declared = ConcurrentHashMap.newKeySet();
    private static final Map<String, Consumer> consumers = new ConcurrentHashMap<>();
    private static final Properties queueDefs = new Properties();

    static {
        try (InputStream in = QueueManager.class.getResourceAsStream("/mqconfig.properties")) {
            if (in != null) {
                queueDefs.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read mqconfig.properties", e);
        }
    }

    /** Declares the durable queue once, with x-max-length when maxQueueLength is above 0. */
    public static void declareIfNeed(Channel channel, String region, String queue, int maxQueueLength) {
        // The key joins region and queue with no separator. A pair is added only after a
        // successful declare, so a failed declare is tried again on the next call.
        if (declared.contains(region + queue)) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        if (maxQueueLength > 0) {
            args.put("x-max-length", maxQueueLength);
        }
        try {
            // The queue is durable, not exclusive and not auto-deleted. An empty args map means
            // the queue has no length limit.
            channel.queueDeclare(queue, true, false, false, args);
            declared.add(region + queue);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, "can't declare queue " + queue);
        }
    }

    /** The live consumers, by queue name. */
    public static Map<String, Consumer> getConsumers() {
        // Returns the live shared map itself, so callers' puts and removes change it directly.
        return consumers;
    }

    /** The queue's definition, or null when mqconfig.properties does not define it. */
    public static QueueDef getQueueDefWithRealQueueName(String region, String queue) {
        String appid = queueDefs.getProperty(queue);
        return appid == null ? null : new QueueDef(appid);
    }
}
