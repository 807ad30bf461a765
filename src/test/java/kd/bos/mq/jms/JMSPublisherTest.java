/*
 * Runs JMSPublisher against an embedded in-VM Artemis broker with persistence and security turned
 * off, reading results through a separate session on the same region. Each test uses a fresh
 * nanoTime-named queue, so messages never leak between tests. The tests cover plain and delayed
 * sends to the vhost queue name, tagged with the plain queue; transactional sends that record
 * their xid; the kdtx path and raw confirm sends to the real queue name; and the rejected
 * partition-key overloads.
 */
package kd.bos.mq.jms;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.BytesMessage;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.TranscationSupport;

class JMSPublisherTest {
    private static final String R = "r" + System.nanoTime();
    private static EmbeddedActiveMQ broker;
    private static Session in;

    static {
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.activemq", "warn");
    }

    @BeforeAll
    static void start() throws Exception {
        broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false)
                .setSecurityEnabled(false).addAcceptorConfiguration("in-vm", "vm://0")).start();
        in = JMSSessionFactory.createSession(R);
    }

    @AfterAll
    static void stop() throws Exception {
        broker.stop();
    }

    private static String q() {
        return "q" + System.nanoTime();
    }

    private static JMSPublisher pub(String q) {
        return new JMSPublisher(JMSSessionFactory.createSession(R), q, R);
    }

    private static MessageConsumer consumer(String queue) throws JMSException {
        return in.createConsumer(in.createQueue(queue));
    }

    private static byte[] bytes(javax.jms.Message m) throws JMSException {
        BytesMessage b = (BytesMessage) m;
        byte[] bytes = new byte[(int) b.getBodyLength()];
        b.readBytes(bytes);
        return bytes;
    }

    /**
     * Every normal publish path is expected to set the tag property to the plain queue name, and
     * that is checked before the body is decoded.
     */
    private static Message decode(javax.jms.Message m, String q) throws JMSException {
        assertEquals(q, m.getStringProperty("tag"));
        return MessageSerde.get().decode(bytes(m));
    }

    @Test
    void publishSendsOneTaggedMessageToVHostQueue() throws Exception {
        String q = q();
        JMSPublisher p = pub(q);
        p.publish((Object) "hello");
        try (MessageConsumer c = consumer(JMSSessionFactory.getVHostQueueName(R, q))) {
            assertEquals("hello", decode(c.receive(2000), q).getBody());
            // A short second receive that returns nothing proves exactly one message was sent.
            assertNull(c.receive(100));
        }
        p.close();
    }

    @Test
    void publishDelayIsReceivableOnlyAfterDelay() throws Exception {
        String q = q();
        try (MessageConsumer c = consumer(JMSSessionFactory.getVHostQueueName(R, q))) {
            pub(q).publishDelay("late", 1);
            // With a 1 s delay, nothing may arrive in the first 700 ms, but the message must
            // arrive within the following 2 s.
            assertNull(c.receive(700));
            assertEquals("late", decode(c.receive(2000), q).getBody());
        }
    }

    @Test
    void publishInDbTranscationCarriesRouteKeyAndXid() throws Exception {
        String q = q();
        JMSPublisher p = pub(q);
        try (TXHandle h = TX.requiresNew("t")) {
            p.publishInDbTranscation("rk", "tx");
        }
        try (MessageConsumer c = consumer(JMSSessionFactory.getVHostQueueName(R, q))) {
            Message m = decode(c.receive(2000), q);
            assertEquals("tx", m.getBody());
            assertEquals("rk", m.getRouteKey());
            assertTrue(TranscationSupport.instance().existXid("rk", m.getTranscationTag()));
        }
        // Called outside any transaction and without a route key, this overload must throw. The
        // checked text keeps the double spaces of the thrown message.
        KDException e = assertThrows(KDException.class, () -> p.publishInDbTranscation("x"));
        assertTrue(e.getMessage().contains("routKey  can  not be null"), e.getMessage());
        try (MessageConsumer c = consumer(JMSSessionFactory.getVHostQueueName(R, q))) {
            try (TXHandle h = TX.requiresNew("t")) {
                // The delayed transactional overload takes its route key from the key written in
                // the transaction, as the "fi" assertion below checks.
                TX.setWrittenRouteKey("fi");
                p.publishDelayInDbTranscation("reminder", 1);
            }
            assertNull(c.receive(700));
            Message m = decode(c.receive(2000), q);
            assertEquals("reminder", m.getBody());
            assertEquals("fi", m.getRouteKey());
        }
        String kq = q();
        // With kdtx enabled, the message goes to the real queue name kq rather than the vhost name
        // and carries a positive start deliver time. The property is cleared in finally so the
        // other tests see the default.
        System.setProperty("mq.kdtx.enable", "true");
        try (TXHandle h = TX.requiresNew("t")) {
            TX.setWrittenRouteKey("fi");
            pub(kq).publishDelayInDbTranscation("kdtx", 1);
        } finally {
            System.clearProperty("mq.kdtx.enable");
        }
        try (MessageConsumer c = consumer(kq)) {
            assertTrue(MessageSerde.get().decode(bytes(c.receive(2000))).getStartDeliverTime() > 0);
        }
    }

    @Test
    void publishConfirmSendsRawBytesToRealQueueNameAndCloseClosesSession() throws Exception {
        String q = q();
        Session s = JMSSessionFactory.createSession(R);
        JMSPublisher p = new JMSPublisher(s, q, R);
        p.$$publishConfirm(new byte[] {1, 2, 3});
        // Confirm sends go to q itself, unlike the vhost name that publish uses, and the bytes
        // arrive unchanged.
        try (MessageConsumer c = consumer(q)) {
            assertArrayEquals(new byte[] {1, 2, 3}, bytes(c.receive(2000)));
        }
        p.close();
        // After close, the publisher's session refuses to create messages and throws the JMS
        // IllegalStateException imported above, not the java.lang one.
        assertThrows(IllegalStateException.class, s::createBytesMessage);
    }

    @Test
    void partitionKeyOverloadsThrow() {
        JMSPublisher p = pub(q());
        assertThrows(KDException.class, () -> p.publish("a", "k"));
        assertThrows(KDException.class, () -> p.publishInDbTranscation("rk", "a", "k"));
        assertThrows(KDException.class, () -> p.publishDelay("a", 1, "k"));
        p.close();
    }
}
