package kd.bos.mq.rabbit;

/**
 * RabbitMQ消费配置。
 */
public class Config {

    /** Consume on the delivery thread, one message at a time (setting mq.consumer.disableParallel). */
    public static boolean disableParallelConsume() {
        return Boolean.getBoolean("mq.consumer.disableParallel");
    }
}
