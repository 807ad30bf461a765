/*
 * Names the delay topic of a level: 5m gives kd_mq_delay_5m.
 */
package kd.bos.mq.kafka;

/**
 * Kafka延迟消息：每个延迟级别一个主题。
 */
public class KafkaDelayManager {

    public static String getDelayTopicName(String metaTimeName) {
        return "kd_mq_delay_" + metaTimeName;
    }
}
