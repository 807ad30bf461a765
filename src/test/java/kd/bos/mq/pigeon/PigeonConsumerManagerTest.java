/*
 * Tests pigeon consumption against the biz store by inserting or publishing queue rows and then
 * acting as the dispatcher, which hands each ready, due row to
 * PigeonConsumerManager.innerHandleDelivery. The registered consumer records body and resend flag
 * in seen, denies the first delivery of "deny" and throws on "boom". The tests then check which
 * rows end DONE or are deleted, how redelivery is counted, and how delayed, transactional and kdtx
 * messages are held back, republished or dropped.
 */
package kd.bos.mq.pigeon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;

class PigeonConsumerManagerTest {
    private final IStoreDbConfig store = StoreDbConfigFactory.getDbConfigByBizType("biz");
    /**
     * This is an instance field, so each test method starts with an empty list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /** Registers a consumer that records "body/resend" and denies "deny", throws on "boom". */
    private PigeonConsumer consumer(String queue, int concurrency) {
        // "deny" is denied only on its first delivery, so the redelivery with resend true goes
        // through normally.
        MessageConsumer mc = (body, id, resend, acker) -> {
            seen.add(body + "/" + resend);
            if ("deny".equals(body) && !resend) {
                acker.deny(id);
            } else if ("boom".equals(body)) {
                throw new IllegalStateException("boom");
            }
        };
        PigeonConsumer consumer = new PigeonConsumer("r1", queue, concurrency, mc);
        QueueManager.getConsumers().put(queue, consumer);
        consumer.start();
        return consumer;
    }

    /** Plays the pigeon dispatcher: delivers the queue's ready rows that are due. */
    private void dispatch(String queue) {
        for (QueueMessageEntity row : QueueMessageEntityHelper.queryByQueue(store, queue)) {
            // Only READY rows whose scheduled time has passed are delivered. That is why the first
            // test dispatches twice, so the denied row comes back.
            if (MessageStatus.READY.getDesc().equals(row.getStatus()) && !row.getSchTime().after(new Date())) {
                PigeonConsumerManager.innerHandleDelivery("biz", queue,
                        new PigeonMessageDTO(row.getId(), MessageTable.GENERAL.getDesc()));
            }
        }
    }

    private long insertRow(String queue, byte[] data) {
        long id = ID.genLongId();
        QueueMessageEntityHelper.insert(store, new QueueMessageEntity().setId(id).setQueueName(queue).setRegion("r1")
                .setMsgData(data).setStatus(MessageStatus.READY.getDesc()).setSchTime(new Date()));
        return id;
    }

    private static Message message(Object body) {
        Message m = new Message();
        m.setBody(body);
        m.setRequestContext(RequestContextCreator.createForMQ());
        m.setMessageTime();
        return m;
    }

    @Test
    void consumesPublishedMessagesAndRegistersConcurrency() {
        PigeonConsumer consumer = consumer("pigeon.test.ack", 20);
        // The requested concurrency of 20 is expected to be registered as 10, with 100 waiting
        // slots.
        assertEquals(10, PigeonConsumerManager.getConcurrency("pigeon.test.ack").get());
        assertEquals(100, PigeonConsumerManager.getWaiting("pigeon.test.ack").get());
        PigeonPublisher publisher = new PigeonPublisher("vh", "r1", "pigeon.test.ack");
        publisher.publish("a");
        publisher.publish("deny");
        publisher.publish("boom");
        // This row's data is not a serialized Message, and it is expected to be deleted without
        // reaching the consumer.
        long bad = insertRow("pigeon.test.ack", new byte[] {1, 2, 3});
        dispatch("pigeon.test.ack");
        dispatch("pigeon.test.ack");

        // Four calls are expected: "a" once, "deny" twice (resend false, then true) and "boom"
        // once. The undecodable row never reaches the consumer.
        assertTrue(seen.containsAll(List.of("a/false", "deny/false", "deny/true", "boom/false")), seen.toString());
        assertEquals(4, seen.size());
        List<QueueMessageEntity> rows = QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.ack");
        assertEquals(2, rows.size(), "the thrown and the undecodable rows are discarded");
        assertNull(QueueMessageEntityHelper.query(store, bad));
        for (QueueMessageEntity row : rows) {
            assertEquals(MessageStatus.DONE.getDesc(), row.getStatus());
        }
        // Only the denied message was consumed again, so the two DONE rows hold one re-consume in
        // total.
        assertEquals(1, rows.stream().mapToInt(QueueMessageEntity::getReConsumeTime).sum());
        consumer.$$stop();
        // Stopping the consumer removes the queue's concurrency entry.
        assertNull(PigeonConsumerManager.getConcurrency("pigeon.test.ack"));
    }

    @Test
    void renewDelayRepublishesToSameQueue() throws Exception {
        consumer("pigeon.test.delay", 1);
        Message m = message("later");
        // The start time is 1.9 s ahead, so the first dispatch must not consume the message.
        // Instead it must replace the row with one scheduled later, and that row is consumed after
        // the sleep.
        m.setStartDeliverTime(System.currentTimeMillis() + 1900);
        long id = insertRow("pigeon.test.delay", MessageSerde.get().encode(m));
        dispatch("pigeon.test.delay");
        assertTrue(seen.isEmpty());
        assertNull(QueueMessageEntityHelper.query(store, id));
        List<QueueMessageEntity> rows = QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.delay");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getSchTime().getTime() > System.currentTimeMillis());
        // Sleeps until 50 ms past the new row's scheduled time, so the second dispatch finds it
        // due.
        Thread.sleep(rows.get(0).getSchTime().getTime() - System.currentTimeMillis() + 50);
        dispatch("pigeon.test.delay");
        assertEquals(List.of("later/false"), seen);
    }

    @Test
    void transactionTagWaitsForCommitAndRollbackDiscards() {
        consumer("pigeon.test.tx", 2);
        PigeonPublisher publisher = new PigeonPublisher("vh", "r1", "pigeon.test.tx");
        try (TXHandle h = TX.requiresNew("rolled")) {
            publisher.publishInDbTranscation("rk", "rolled");
            // The rollback is marked before the handle closes, so "rolled" must never reach the
            // consumer and its row is expected to be discarded.
            h.markRollback();
        }
        try (TXHandle h = TX.requiresNew("committed")) {
            publisher.publishInDbTranscation("rk", "committed");
        }
        dispatch("pigeon.test.tx");

        assertEquals(List.of("committed/false"), seen);
        List<QueueMessageEntity> rows = QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.tx");
        assertEquals(1, rows.size(), "the rolled-back message is discarded");
        assertEquals(MessageStatus.DONE.getDesc(), rows.get(0).getStatus());
    }

    @Test
    void kdtxMessageIsSentOnCommitAndConsumedOnce() {
        consumer("pigeon.test.kdtx", 2);
        System.setProperty("mq.kdtx.enable", "true");
        try (TXHandle h = TX.requiresNew("kdtx")) {
            new PigeonPublisher("vh", "r1", "pigeon.test.kdtx").publishInDbTranscation("rk", "tx");
            // With kdtx on, no row exists until the transaction commits.
            assertTrue(QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.kdtx").isEmpty());
        } finally {
            System.clearProperty("mq.kdtx.enable");
        }
        QueueMessageEntity row = QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.kdtx").get(0);
        Message sent = PigeonPublisherTest.decode(row);
        dispatch("pigeon.test.kdtx");
        // Re-inserts the same bytes under a new id. The duplicate must be removed without a second
        // consume.
        long copy = insertRow("pigeon.test.kdtx", row.getMsgData());
        dispatch("pigeon.test.kdtx");

        assertEquals(List.of("tx/false"), seen);
        assertNull(QueueMessageEntityHelper.query(store, copy));
        assertTrue(KdtxSupport.isReceived(null, sent.getKdtxId(), sent.getSeq()));
        // After consumption, the kdtx message is expected to count as received and to make
        // mqSecondCompensate answer true.
        assertTrue(KdtxSupport.mqSecondCompensate(sent.getKdtxId(), sent.getSeq()));

        Message unknownXid = message("x");
        unknownXid.setKdtxId("kx" + ID.genLongId());
        // The transaction tag equals a fresh kdtx id for which no xid was ever recorded, so the
        // row is discarded and mqSecondCompensate answers false.
        unknownXid.setTranscationTag(unknownXid.getKdtxId());
        unknownXid.setRouteKey("rk");
        long id = insertRow("pigeon.test.kdtx", MessageSerde.get().encode(unknownXid));
        dispatch("pigeon.test.kdtx");
        assertNull(QueueMessageEntityHelper.query(store, id), "a kdtx message without its xid is discarded");
        assertFalse(KdtxSupport.mqSecondCompensate(unknownXid.getKdtxId(), 0));

        try (TXHandle h = TX.requiresNew("rolled")) {
            new PigeonPublisher("vh", "r1", "pigeon.test.kdtx.rb").publishInDbTranscation("rk", "rb");
            h.markRollback();
        }
        Message rolled = PigeonPublisherTest.decode(QueueMessageEntityHelper.queryByQueue(store, "pigeon.test.kdtx.rb").get(0));
        // Turns the rolled-back message into a kdtx message whose id is its own rolled-back xid.
        // It must be discarded, yet mqSecondCompensate answers true.
        rolled.setKdtxId(rolled.getTranscationTag());
        id = insertRow("pigeon.test.kdtx", MessageSerde.get().encode(rolled));
        dispatch("pigeon.test.kdtx");
        assertNull(QueueMessageEntityHelper.query(store, id), "a kdtx message of a rolled-back transaction is discarded");
        assertTrue(KdtxSupport.mqSecondCompensate(rolled.getKdtxId(), 0));
        // Across the kdtx cases, only the first committed message reached the consumer.
        assertEquals(1, seen.size());
    }
}
