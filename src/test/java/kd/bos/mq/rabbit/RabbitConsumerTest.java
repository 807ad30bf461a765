/*
 * Tests RabbitConsumer against a live RabbitMQ server reached through ChannelFactory with key
 * rabbit. Each test starts a consumer on a fresh queue and publishes encoded Messages or raw bytes
 * on a separate channel. It polls until the recording consumer mc has seen the expected
 * deliveries, then stops the consumer and expects the queue to be empty. mc stores every delivery
 * in got and reacts to its body, which drives deny, discard and failure paths. clean undoes what a
 * test changed: the consumer, the sticky-session flag, system properties, the QueueManager
 * registration, and the queue with its delay queues.
 */
package kd.bos.mq.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.pigeon.PigeonPublisher;
import kd.bos.mq.rabbit.stickysession.RabbitRpcAcker;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageCommonAcker;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.stickysession.StickySessionConstants;

class RabbitConsumerTest {
    /**
     * Server key for ChannelFactory, and also the region passed to PigeonPublisher and
     * StoreDbConfigFactory in pigeon.
     */
    private static final String R = "rabbit";
    /**
     * Pigeon queue used only to produce transactional message bytes; pigeon deletes each row right
     * after reading it.
     */
    private static final String PQ = "pigeon.test.rabbit";
    /**
     * Publishing channel, separate from the consumer's own; opened lazily and reopened by pub().
     */
    private Channel pub;

    /**
     * Per delivery this records the resend flag, the thread name (for the parallelism test), the
     * acker (for its type) and the arrival time in ms (for delay checks).
     */
    record Got(Object body, boolean resend, String thread, MessageCommonAcker acker, long at) {
    }

    /**
     * Written from consumer threads (up to four when concurrency is 4) while the test thread reads
     * it, hence a copy-on-write list.
     */
    private final List<Got> got = new CopyOnWriteArrayList<>();
    private final MessageConsumer mc = (body, id, resend, acker) -> {
        got.add(new Got(body, resend, Thread.currentThread().getName(), acker, System.currentTimeMillis()));
        // Denies only the first delivery. The redelivery arrives with resend true and is accepted,
        // so a deny message is seen exactly twice, with resend false then true.
        if ("deny".equals(body) && !resend) {
            acker.deny(id);
        } else if ("drop".equals(body)) {
            acker.discard(id);
        } else if ("boom".equals(body)) {
            // The tests expect a throwing consumer to be neither redelivered nor left in the
            // queue: boom is counted once and stopAndCount gives 0.
            throw new IllegalStateException("boom");
        }
    };
    /**
     * Named from System.nanoTime in start, so each test gets a queue that no earlier run left
     * messages in.
     */
    private String q;
    private RabbitConsumer c;

    @BeforeAll
    static void init() {
        RequestContext.get().setTenantId("t1");
    }

    @AfterEach
    void clean() throws Exception {
        // Some tests already stopped the consumer, which closed its channel; stop runs again only
        // when the channel is still open. clean also assumes start has run, since c is
        // dereferenced.
        if (c.getChannel().isOpen()) {
            c.$$stop();
        }
        StickySessionConstants.STICKYSESSION_LB_MQ_ENABLE_VALUE = false;
        System.clearProperty("stickysession.lb.hash.mq.junit.localrpc.enable");
        System.clearProperty("mq.consumer.disableParallel");
        QueueManager.getConsumers().remove(q);
        // Removes the queue and the delay queues of both levels used by the tests. A failed AMQP
        // operation closes its channel, so each attempt goes through pub(), which reopens it, and
        // the IOException is ignored.
        for (String s : new String[]{"", "_delay_1s", "_delay_10s"}) {
            try {
                pub().queueDelete(q + s);
            } catch (IOException ignored) {
            }
        }
        pub.close();
    }

    /**
     * Opens the publishing channel on first use or after it was closed by an error or by clean.
     */
    private Channel pub() {
        if (pub == null || !pub.isOpen()) {
            pub = ChannelFactory.getChannel(R);
        }
        return pub;
    }

    private void start(int concurrency) {
        q = "rabbit.test." + System.nanoTime();
        // The consumer gets its own channel from ChannelFactory. It is registered in QueueManager
        // under the queue name before start, and clean removes that entry.
        c = new RabbitConsumer(R, q, false, concurrency, mc, 0, ChannelFactory.getChannel(R));
        QueueManager.getConsumers().put(q, c);
        c.start();
    }

    /**
     * Builds a deliverable message with a copy of the thread's request context (tenant t1 from
     * init), an inner id from System.nanoTime and the current message time.
     */
    private static Message msg(Object body) {
        Message m = new Message();
        m.setBody(body);
        m.setRequestContext(RequestContextCreator.createForMQ());
        m.setInnerId(System.nanoTime());
        m.setMessageTime();
        return m;
    }

    private void send(Object o) throws IOException {
        // Publishing to the default exchange with the queue name as routing key delivers straight
        // to queue q. Messages are encoded first; a byte array goes out as is, which lets a test
        // send bytes that do not decode.
        pub().basicPublish("", q, null, o instanceof Message m ? MessageSerde.get().encode(m) : (byte[]) o);
    }

    private long count(Object body) {
        return got.stream().filter(g -> body.equals(g.body)).count();
    }

    private static void await(BooleanSupplier s) throws InterruptedException {
        // Polls every 20 ms and fails with timed out once 10 seconds pass without the condition
        // holding.
        long end = System.currentTimeMillis() + 10000;
        while (!s.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    private int stopAndCount() throws Exception {
        // The pause lets acks and redeliveries still in flight settle before stop. A passive
        // declare then reads how many messages remain in q, and 0 means every delivery was
        // settled.
        Thread.sleep(300);
        c.$$stop();
        return pub().queueDeclarePassive(q).getMessageCount();
    }

    /**
     * Produces the bytes a transactional pigeon publish stores, with route key rk, after a commit
     * or, with rollback true, a rollback. The row is read back from PQ even in the rollback case
     * and deleted, so the next call's get(0) finds only its own row.
     */
    private static byte[] pigeon(String body, boolean rollback) {
        try (TXHandle h = TX.requiresNew("t")) {
            new PigeonPublisher("v", R, PQ).publishInDbTranscation("rk", body);
            if (rollback) {
                h.markRollback();
            }
        }
        IStoreDbConfig db = StoreDbConfigFactory.getDbConfigByRegion(R);
        QueueMessageEntity e = QueueMessageEntityHelper.queryByQueue(db, PQ).get(0);
        QueueMessageEntityHelper.delete(db, e.getId());
        return e.getMsgData();
    }

    @Test
    void settlesEachDeliveryByItsOutcome() throws Exception {
        start(4);
        send(msg("ok"));
        send(msg("deny"));
        send(msg("boom"));
        // Undecodable bytes never reach mc, yet the queue must still end up empty.
        send("junk".getBytes());
        await(() -> count("ok") == 1 && count("deny") == 2 && count("boom") == 1);
        assertEquals(List.of(false, true), got.stream().filter(g -> "deny".equals(g.body)).map(Got::resend).toList());
        assertEquals(0, stopAndCount());
        assertEquals(1, count("boom"));
    }

    @Test
    void disabledParallelConsumesOnDeliveryThread() throws Exception {
        System.setProperty("mq.consumer.disableParallel", "true");
        start(2);
        send(msg("a"));
        await(() -> count("a") == 1);
        // Threads of the parallel consumer pool are expected to be named with prefix
        // RabbitMqAsyncConsumer; with parallel consumption disabled the message must arrive on
        // some other thread.
        assertFalse(got.get(0).thread.startsWith("RabbitMqAsyncConsumer"), got.get(0).thread);
    }

    @Test
    void earlyMessageWaitsInDelayQueueOfItsLevel() throws Exception {
        start(1);
        Message m = msg("late");
        long t0 = System.currentTimeMillis();
        // Due 1500 ms after t0, so the consumer is expected to park it in the 1 s delay queue. It
        // must arrive at least 1000 ms after t0, and the delay queue must be empty afterwards.
        m.setStartDeliverTime(t0 + 1500);
        send(m);
        await(() -> count("late") == 1);
        assertTrue(got.get(0).at - t0 >= 1000);
        assertEquals(0, pub().queueDeclarePassive(q + "_delay_1s").getMessageCount());
    }

    @Test
    void transactionTagDecidesConsumption() throws Exception {
        start(3);
        byte[] ok = pigeon("txok", false);
        Message nox = msg("nox");
        // A random transaction tag with route key rk, so its transaction is never recorded.
        nox.setTranscationTag("x" + System.nanoTime());
        nox.setRouteKey("rk");
        send(nox);
        send(ok);
        send(pigeon("txrb", true));
        String xid = MessageSerde.get().decode(ok).getTranscationTag();
        // Waits until TranscationSupport no longer reports the committed message's xid under rk
        // before sending the same bytes again.
        await(() -> !TranscationSupport.instance().existXid("rk", xid));
        send(ok);
        List<Message> delayed = new CopyOnWriteArrayList<>();
        await(() -> {
            try {
                // Drains the 10 s delay queue with auto-ack, so parked messages never return to q
                // and mc sees no extra deliveries.
                GetResponse r = pub().basicGet(q + "_delay_10s", true);
                if (r != null) {
                    delayed.add(MessageSerde.get().decode(r.getBody()));
                }
            } catch (IOException e) {
                return false;
            }
            return delayed.size() == 2;
        });
        for (Message m : delayed) {
            assertEquals(1, m.getRetryTimes());
        }
        // The untracked nox and the first copy of txok are expected in the delay queue with one
        // retry each. The rolled-back txrb is expected to leave the queue without reaching mc, and
        // only the second txok is consumed.
        assertEquals(List.of("nox", "txok"), delayed.stream().map(m -> (String) m.getBody()).sorted().toList());
        assertEquals(0, stopAndCount());
        assertEquals(List.of("txok"), got.stream().map(Got::body).toList());
    }

    @Test
    void kdtxMessageIsConsumedOnceAndEndsItsConsumer() throws Exception {
        start(1);
        Message m = msg("kd");
        String id = "kd" + System.nanoTime();
        m.setKdtxId(id);
        m.setSeq(1);
        byte[] b = MessageSerde.get().encode(m);
        send(b);
        await(() -> count("kd") == 1);
        // The same bytes, with the same kdtx id and seq 1, are sent again. The second copy is
        // expected to be removed from the queue without reaching mc.
        send(b);
        assertEquals(0, stopAndCount());
        assertEquals(1, count("kd"));
        assertTrue(KdtxSupport.isReceived(null, id, 1));
        assertTrue(KdtxSupport.mqSecondCompensate(id, 1));
    }

    @Test
    void abnormalCloseResubscribesAndStopCloses() throws Exception {
        start(1);
        Channel old = c.getChannel();
        // A passive declare of a missing queue fails and closes the consumer's channel, which
        // simulates an abnormal close. The consumer is then expected to open a new channel and
        // subscribe again.
        assertThrows(IOException.class, () -> old.queueDeclarePassive("missing." + System.nanoTime()));
        await(() -> c.getChannel() != old && c.getChannel().isOpen());
        send(msg("again"));
        await(() -> count("again") == 1);
        Channel now = c.getChannel();
        c.$$stop();
        assertNotSame(old, now);
        assertFalse(now.isOpen());
        assertFalse(c.isStarted());
    }

    @Test
    void stickySessionReplaysRemoteDecisionOnSourceChannel() throws Exception {
        // Turns on sticky-session routing with local rpc. Every delivery is then expected to be
        // settled through a RabbitRpcAcker, with deny, discard and ack outcomes replayed so the
        // queue still ends up empty.
        StickySessionConstants.STICKYSESSION_LB_MQ_ENABLE_VALUE = true;
        System.setProperty("stickysession.lb.hash.mq.junit.localrpc.enable", "true");
        start(3);
        send(msg("ok"));
        send(msg("deny"));
        send(msg("drop"));
        await(() -> count("ok") == 1 && count("deny") == 2 && count("drop") == 1);
        assertTrue(got.stream().allMatch(g -> g.acker instanceof RabbitRpcAcker));
        assertEquals(0, stopAndCount());
        assertEquals(1, count("drop"));
    }
}
