/*
 * Sends a record with the cached producer of the dispatch region (default when unset) and returns
 * without waiting. Send errors appear only when the Future is read.
 */
package kd.bos.mq.kafka;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * 延迟主题的发送者，使用延迟调度所在region（mq.kafka.dispatch.region）的生产者。
 */
public class KafkaDispatchProducer {

    public static Future<RecordMetadata> send(ProducerRecord<String, byte[]> record) {
        return ProducerFactory.getProducer(System.getProperty("mq.kafka.dispatch.region", "default")).send(record);
    }
}
