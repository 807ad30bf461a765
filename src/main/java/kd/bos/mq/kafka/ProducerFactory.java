/*
 * Creates at most one Kafka producer per region, with string keys and byte-array values. Each
 * producer points at the servers KafkamqFactory lists under the region's server key, which is the
 * region name itself. Each producer's servers are also stored against that producer, so
 * getBootstrap can report them.
 */
package kd.bos.mq.kafka;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

import kd.bos.kafka.KafkamqFactory;

/**
 * 每个region一个Kafka生产者，连接region所用的Kafka服务。
 */
public class ProducerFactory {
    private static final Map<String, KafkaProducer<String, byte[]>> producers = new ConcurrentHashMap<>();
    private static final Map<KafkaProducer<String, byte[]>, String> bootstraps = new ConcurrentHashMap<>();

    public static String getRegionServerKey(String region) {
        return region;
    }

    /**
     * Joins vhost and queue: kd and orders give kd_orders.
     */
    public static String getTopicAndGroupName(String vhost, String queue) {
        return vhost + "_" + queue;
    }

    public static String getBootstrap(KafkaProducer<String, byte[]> producer) {
        // A producer not made here gives an empty string.
        return bootstraps.getOrDefault(producer, "");
    }

    public static KafkaProducer<String, byte[]> getProducer(String region) {
        // The servers are recorded inside the mapping function, before any caller gets the
        // producer. If building the producer throws, nothing is cached and the next call retries.
        return producers.computeIfAbsent(region, r -> {
            String servers = KafkamqFactory.getKafkaInfo(getRegionServerKey(r)).getServers();
            Properties props = new Properties();
            props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
            KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props);
            bootstraps.put(producer, servers);
            return producer;
        });
    }
}
