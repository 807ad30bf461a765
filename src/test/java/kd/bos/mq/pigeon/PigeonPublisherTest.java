package kd.bos.mq.pigeon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;

class PigeonPublisherTest {
    /**
     * Read through the stub MetricSystem.readGauge, which looks the name up without a null check,
     * so a read is only possible after a publish has registered this gauge.
     */
    private static final String GAUGE = "kd.metrics.mq.pigeon.publish.message.size";
    /**
     * Every publisher here is built for region r1, so this config reads the same store the
     * publishes write to.
     */
    private final IStoreDbConfig store = StoreDbConfigFactory.getDbConfigByRegion("r1");

    @Test
    void publishWritesReadyRowAndCountsIt() {
        // Set on the thread's RequestContext; the test expects the message to carry a copy of it,
        // checked by its tenant below.
        RequestContext.get().setTenantId("t1");
        PigeonPublisher publisher = new PigeonPublisher("vh", "r1", "pigeon.test.pub");
        publisher.publish("ping");
        // This read happens between the two publishes. The assertions further down expect it to
        // consume the ping's count, so the gauge then shows 1 for hello alone and 0 on the read
        // after that.
        MetricSystem.readGauge(GAUGE);
        publisher.publish("hello");

        // Expecting exactly two rows assumes the queue held none before.
        // inDbTranscationNeedsRouteKey shares this queue name and must write nothing when it
        // throws.
        List<QueueMessageEntity> rows = QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.pub");
        assertEquals(2, rows.size());
        // The hello row is picked by its decoded body rather than by position, so the result does
        // not depend on the order the query returns rows in.
        QueueMessageEntity row = rows.stream().filter(r -> "hello".equals(decode(r).getBody())).findFirst().get();
        assertEquals("vh", row.getVhost());
        assertEquals("r1", row.getRegion());
        // The test expects app id test although the constructor is given no app id.
        assertEquals("test", row.getAppId());
        assertEquals("t1", decode(row).getRequestContext().getTenantId());
        assertEquals(1, MetricSystem.readGauge(GAUGE));
        assertEquals(0, MetricSystem.readGauge(GAUGE));
    }

    @Test
    void noRouteQueueGoesToTodoTableAndDelayGetsLaterSchTime() {
        // Cleared in the finally block, so even if publish throws, later tests do not see this
        // queue as unroutable.
        System.setProperty("mq.pigeon.noroute.queues", "pigeon.test.noroute");
        try {
            new PigeonPublisher("vh", "r1", "pigeon.test.noroute").publish("todo");
        } finally {
            System.clearProperty("mq.pigeon.noroute.queues");
        }
        assertTrue(QueueTodoMessageEntityHelper.query(store).stream()
                .anyMatch(r -> r.getQueueName().equals("pigeon.test.noroute") && "todo".equals(decode(r).getBody())));
        assertTrue(QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.noroute").isEmpty());

        long before = System.currentTimeMillis();
        new PigeonPublisher("vh", "r1", "pigeon.test.later").publishDelay("later", 30);
        long schTime = QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.later").get(0).getSchTime().getTime();
        // The delay is given in seconds. With before = 1000 ms and a delay of 30, schTime must
        // fall between 31000 and the current time plus 30000.
        assertTrue(schTime >= before + 30000 && schTime <= System.currentTimeMillis() + 30000);
    }

    @Test
    void inDbTranscationNeedsRouteKey() {
        PigeonPublisher publisher = new PigeonPublisher("vh", "r1", "pigeon.test.pub");
        // No transaction is open here, so the stub TX.getWrittenRouteKey gives null. The test
        // expects the resulting failure wrapped in a KDException whose cause carries the message.
        KDException e = assertThrows(KDException.class, () -> publisher.publishInDbTranscation("x"));
        assertTrue(e.getCause().getMessage().contains("routKey can not be null"));
    }

    @Test
    void inDbTranscationTakesWrittenRouteKey() {
        PigeonPublisher publisher = new PigeonPublisher("vh", "r1", "pigeon.test.route");
        long before = System.currentTimeMillis();
        // requiresNew makes this handle the thread's current transaction, and setWrittenRouteKey
        // stores fi on it. Closing the handle at the end of the try runs its completion actions
        // with true, which means commit.
        try (TXHandle h = TX.requiresNew("billing")) {
            TX.setWrittenRouteKey("fi");
            publisher.publishDelayInDbTranscation("reminder", 30);
            publisher.publishInDbTranscation("now");
        }
        // Rows are read only after the handle has closed, and both publishes are expected to be
        // visible by then.
        List<QueueMessageEntity> rows = QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.route");
        assertEquals(2, rows.size());
        // The first row returned is taken to be the delayed one published first.
        long schTime = rows.get(0).getSchTime().getTime();
        assertTrue(schTime >= before + 30000 && schTime <= System.currentTimeMillis() + 30000);
        Message delayed = decode(rows.get(0));
        assertEquals("reminder", delayed.getBody());
        assertEquals("fi", delayed.getRouteKey());
        assertNotNull(delayed.getTranscationTag());
        assertEquals("fi", decode(rows.get(1)).getRouteKey());
        // The handle has closed, so no transaction is open and no route key is recorded; the same
        // call is expected to fail now.
        assertThrows(KDException.class, () -> publisher.publishDelayInDbTranscation("late", 30));
    }

    @Test
    void kdtxDelayKeepsItsDelay() {
        // With mq.kdtx.enable on, the sent message is expected to carry a kdtx id, and its start
        // deliver time must still be at least 30 seconds after before.
        System.setProperty("mq.kdtx.enable", "true");
        long before = System.currentTimeMillis();
        try (TXHandle h = TX.requiresNew("kdtx")) {
            TX.setWrittenRouteKey("fi");
            new PigeonPublisher("vh", "r1", "pigeon.test.kdtxdelay").publishDelayInDbTranscation("later", 30);
        } finally {
            System.clearProperty("mq.kdtx.enable");
        }
        Message sent = decode(QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.kdtxdelay").get(0));
        assertNotNull(sent.getKdtxId());
        assertTrue(sent.getStartDeliverTime() >= before + 30000);
    }

    /**
     * Decodes the msgData bytes of a stored row with the shared MessageSerde, so tests can check
     * body, route key, tags and request context.
     */
    static Message decode(QueueMessageEntity row) {
        return MessageSerde.get().decode(row.getMsgData());
    }
}
