/*
 * Runs KafkaPublisher against a one-node combined Kafka test cluster, reached through the
 * mq.kafka.servers and mq.kafka.vhost properties that start sets and stop clears. Results are read
 * back by assigning partition 0 of a topic, polling from the beginning up to its end offset, and
 * decoding values with MessageSerde. The tests cover plain sends to the vhost topic with the
 * request context's tenant, delayed sends to a delay topic with target and start-time headers,
 * transactional tagging and the route-key rule, kdtx sends on commit, and rejected partition-key
 * overloads.
 */
package kd.bos.mq.kafka;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;

class KafkaPublisherTest {
    private static final String REGION = "kt", VHOST = "kv";
    private static KafkaClusterTestKit cluster;

    @BeforeAll
    static void start() throws Exception {
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
                .setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        System.setProperty("mq.kafka.servers", cluster.bootstrapServers());
        System.setProperty("mq.kafka.vhost", VHOST);
    }

    @AfterAll
    static void stop() throws Exception {
        // Both the region's producer and the default one are closed without waiting, before the
        // cluster shuts down.
        ProducerFactory.getProducer(REGION).close(Duration.ZERO);
        ProducerFactory.getProducer("default").close(Duration.ZERO);
        System.clearProperty("mq.kafka.servers");
        System.clearProperty("mq.kafka.vhost");
        cluster.close();
    }

    private static String queue() {
        return "q" + System.nanoTime();
    }

    private static KafkaPublisher publisher(String queue) {
        return new KafkaPublisher(ProducerFactory.getProducer(REGION), queue, REGION, VHOST);
    }

    private static List<ConsumerRecord<String, byte[]>> read(String topic) {
        TopicPartition tp = new TopicPartition(topic, 0);
        List<TopicPartition> tps = List.of(tp);
        List<ConsumerRecord<String, byte[]>> out = new ArrayList<>();
        try (KafkaConsumer<String, byte[]> c = new KafkaConsumer<>(Map.of("bootstrap.servers",
                cluster.bootstrapServers()), new StringDeserializer(), new ByteArrayDeserializer())) {
            c.assign(tps);
            c.seekToBeginning(tps);
            // The end offset is fixed before polling starts. The loop stops once the position
            // reaches it or after 50 polls of up to 100 ms each, so an incomplete topic cannot
            // hang the test.
            long end = c.endOffsets(tps).get(tp);
            for (int i = 0; i < 50 && c.position(tp) < end; i++) {
                c.poll(Duration.ofMillis(100)).forEach(out::add);
            }
        }
        return out;
    }

    private static Message one(String topic) {
        List<ConsumerRecord<String, byte[]>> records = read(topic);
        assertEquals(1, records.size());
        return MessageSerde.get().decode(records.get(0).value());
    }

    @Test
    void publishSendsMessageToVhostTopic() {
        String queue = queue();
        RequestContext.get().setTenantId("t1");
        publisher(queue).publish((Object) "hello");
        Message m = one(ProducerFactory.getTopicAndGroupName(VHOST, queue));
        assertEquals("hello", m.getBody());
        assertEquals("t1", m.getRequestContext().getTenantId());
    }

    /** The message with this body on the 7 s delay topic, checked to target the queue's topic. */
    private static Message delayed(String queue, String body) {
        // The delay topic is the one selected for a 7 s delay, which must match the delay the
        // callers pass. Records with other bodies on that shared topic are filtered out.
        String delayTopic = KafkaDelayManager.getDelayTopicName(DelayControlManager.selectMaxMetaTime(7).getName());
        ConsumerRecord<String, byte[]> r = read(delayTopic).stream()
                .filter(x -> MessageSerde.get().decode(x.value()).getBody().equals(body)).findFirst().orElseThrow();
        Message m = MessageSerde.get().decode(r.value());
        assertEquals(ProducerFactory.getTopicAndGroupName(VHOST, queue),
                new String(r.headers().lastHeader("targetTopic").value()));
        assertTrue(m.getStartDeliverTime() > System.currentTimeMillis());
        // The startDeliverTime header must hold the same value as the message field, read as an
        // 8-byte big-endian long.
        assertEquals(m.getStartDeliverTime(),
                ByteBuffer.wrap(r.headers().lastHeader("startDeliverTime").value()).getLong());
        return m;
    }

    @Test
    void publishDelaySendsToDelayTopicWithHeaders() {
        String queue = queue();
        publisher(queue).publishDelay("later", 7);
        delayed(queue, "later");
    }

    @Test
    void publishInDbTranscationTagsMessageAndNeedsRouteKey() {
        String queue = queue();
        KafkaPublisher p = publisher(queue);
        try (TXHandle h = TX.requiresNew("t")) {
            p.publishInDbTranscation("rk", "tx");
        }
        Message m = one(ProducerFactory.getTopicAndGroupName(VHOST, queue));
        assertNotNull(m.getTranscationTag());
        assertEquals("rk", m.getRouteKey());
        // A transactional message is expected to carry a retry count of -1.
        assertEquals(-1, m.getRetryTimes());
        KDException e = assertThrows(KDException.class, () -> p.publishInDbTranscation("x"));
        // This text has single spaces, unlike the one checked in the JMS publisher test.
        assertTrue(e.getMessage().contains("routKey can not be null"));
        try (TXHandle h = TX.requiresNew("t")) {
            TX.setWrittenRouteKey("fi");
            p.publishDelayInDbTranscation("reminder", 7);
        }
        Message delayed = delayed(queue, "reminder");
        assertEquals("fi", delayed.getRouteKey());
        assertNotNull(delayed.getTranscationTag());
    }

    @Test
    void kdtxMessageIsSentOnCommit() {
        String queue = queue();
        System.setProperty("mq.kdtx.enable", "true");
        try (TXHandle h = TX.requiresNew("t")) {
            publisher(queue).publishInDbTranscation("rk", "dtx");
            TX.setWrittenRouteKey("rk");
            publisher(queue + "d").publishDelayInDbTranscation("later", 7);
            // While the transaction is still open, the topic named by the plain queue is empty;
            // the kdtx message only appears once the handle closes and commits.
            assertTrue(read(queue).isEmpty());
        } finally {
            System.clearProperty("mq.kdtx.enable");
        }
        // With kdtx enabled, the message lands on the topic named by the plain queue rather than
        // the vhost topic, and carries a kdtx id and seq 1.
        Message m = one(queue);
        assertEquals("dtx", m.getBody());
        assertNotNull(m.getKdtxId());
        assertEquals(1, m.getSeq());
        // The delayed kdtx send lands directly on its own plain-named topic with a future start
        // time, not on the delay topic.
        assertTrue(one(queue + "d").getStartDeliverTime() > System.currentTimeMillis());
    }

    @Test
    void partitionKeyOverloadsThrow() {
        KafkaPublisher p = publisher(queue());
        assertThrows(KDException.class, () -> p.publish("m", "k"));
        assertThrows(KDException.class, () -> p.publishInDbTranscation("rk", "m", "k"));
        assertThrows(KDException.class, () -> p.publishDelay("m", 5, "k"));
    }
}
