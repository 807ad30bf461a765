/*
 * Publishes bytes persistently to a delay queue of the given queue and level, then blocks until
 * the broker confirms, for up to ten seconds.
 */
package kd.bos.mq.delay;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;

/**
 * RabbitMQ延迟投递：消息进入每个队列、每个级别各自的延迟队列，过期后由死信路由回到原队列。
 */
public class RabbitMQDelayManager {

    public static void publishDelayMessageConfirmModel(byte[] bytes, Channel channel, String queue, MetaTime metaTime)
            throws IOException, InterruptedException, TimeoutException {
        // Queue orders at L2 gives the delay queue orders_delay_5s.
        String delayQueue = queue + "_delay_" + metaTime.getName();
        Map<String, Object> args = new HashMap<>();
        // The TTL is in milliseconds, so L2 gives 5000.
        args.put("x-message-ttl", metaTime.getSeconds() * 1000L);
        // The empty exchange is the default exchange, which routes by queue name, so expired
        // messages land back on queue.
        args.put("x-dead-letter-exchange", "");
        args.put("x-dead-letter-routing-key", queue);
        // Declare, confirm mode, publish and wait must not interleave with other users of this
        // channel.
        synchronized (channel) {
            channel.queueDeclare(delayQueue, true, false, false, args);
            channel.confirmSelect();
            channel.basicPublish("", delayQueue, MessageProperties.PERSISTENT_BASIC, bytes);
            channel.waitForConfirmsOrDie(10000);
        }
    }
}
