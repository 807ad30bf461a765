// Stand-in for the platform's KafkamqFactory: Kafka settings mq.kafka.vhost and mq.kafka.servers.
package kd.bos.kafka;

public class KafkamqFactory {

    public static KafkaInfo getKafkaInfo(String serverKey) {
        return new KafkaInfo(System.getProperty("mq.kafka.vhost", "kd"),
                System.getProperty("mq.kafka.servers", "localhost:9092"));
    }
}
