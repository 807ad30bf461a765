/*
 * Sends a message with a delivery delay through the region's shared session, using a producer made
 * for this call and closed afterwards.
 */
package kd.bos.mq.jms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * JMS延迟消息：JMS 2.0的投递延迟，由region的会话发送。
 */
public class JMSDelayManager {

    public static void publishDelayMessage(BytesMessage bytesMessage, int seconds, String region, String vHostQueueName,
            String queueRealName) throws JMSException {
        Session session = JMSSessionFactory.getSession(region);
        // The session is shared per region, so sends are serialized on it.
        synchronized (session) {
            MessageProducer producer = JMSProducerFactory.getProducer(session, vHostQueueName);
            try {
                // The delay is in milliseconds: 30 seconds gives 30000.
                producer.setDeliveryDelay(seconds * 1000L);
                bytesMessage.setStringProperty("tag", queueRealName);
                producer.send(bytesMessage);
            } finally {
                producer.close();
            }
        }
    }
}
