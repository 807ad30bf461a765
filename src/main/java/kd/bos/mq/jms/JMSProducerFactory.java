/*
 * Creates a new producer on the named queue on each call, and the caller closes it. With region
 * default and queue orders, the queue name is default_orders.
 */
package kd.bos.mq.jms;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * JMS生产者。
 */
public class JMSProducerFactory {

    public static MessageProducer getProducer(Session session, String region, String queue) throws JMSException {
        return getProducer(session, JMSSessionFactory.getVHostQueueName(region, queue));
    }

    public static MessageProducer getProducer(Session session, String vHostQueueName) throws JMSException {
        return session.createProducer(session.createQueue(vHostQueueName));
    }
}
