/*
 * Publishes messages to a JMS queue through a session supplied by the caller. Every publish
 * overload without a partition key funnels into the five-argument publish0. That method wraps the
 * body in a Message with request context and delay info and handles the in-transaction cases. For
 * a normal send it encodes the Message, then sends it either through JMSDelayManager or through a
 * producer created lazily and reused. The transaction hooks are empty, the partition-key overloads
 * always throw, and close releases the producer and the session.
 */
package kd.bos.mq.jms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.SceneCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.observe.MqObserveCollector;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class JMSPublisher extends PublisherSupport {

	private static Log logger = LogFactory.getLog(JMSPublisher.class);

	private static final String JMS_TRACE_NAME = "JMSPublisher";

	/**
	 * publish0 replaces this with its standard form on first use. vHostQueueName is derived once,
	 * in the constructor, from the name as given.
	 */
	private String queueRealName;
	private String region;
	private String vHostQueueName;

	private Session session;

	/**
	 * Created on the first non-delayed send or confirm and reused afterwards. close closes it
	 * before the session.
	 */
	private MessageProducer producer;

	public JMSPublisher(Session session, String queueRealName, String region) {
		super(false);
		this.vHostQueueName = JMSSessionFactory.getVHostQueueName(region, queueRealName);
		this.session = session;
		this.queueRealName = queueRealName;
		this.region = region;
	}

	/**
	 * These hooks do nothing. In-transaction publishing is handled inside publish0 through
	 * recordMqTrans or distributed-transaction registration.
	 */
	@Override
	protected void _beginTrans() {
	}

	@Override
	protected void _commitTrans() {
	}

	@Override
	protected void _rollbackTrans() {
	}

	@Override
	public void publish(byte[] message) {
		publish0(message);
	}

	@Override
	public void publish(String message) {
		publish0(message);
	}

	@Override
	public void publish(Object message) {
		publish0(message);
	}
	
	@Override
	public void publishInDbTranscation(Object message) {
		publishInDbTranscation(null, message);
	}
	
	@Override
	public void publishInDbTranscation(String routKey, Object message) {
		publishDelayInDbTranscation(routKey, message, -1);
	}
	
	/**
	 * A route key already written on the current TX takes precedence over the caller's. If both
	 * are null, publish0 throws, because an in-transaction send needs a route key.
	 */
	private void publishDelayInDbTranscation(String routKey, Object message, int seconds) {
		String writtenRouteKey = TX.getWrittenRouteKey();
		publish0(message, null, true, writtenRouteKey == null ? routKey : writtenRouteKey, seconds);
	}

	@Override
	public void publishDelayInDbTranscation(Object message, int seconds) {
		publishDelayInDbTranscation(null, message, seconds);
	}

	@Override
	public void publishDelay(Object message, int seconds) {
		publish0(message, null, false, null, seconds);
	}

	private void publish0(Object message) {
		publish0(message, null, false, null);
	}

	/**
	 * -1 is the no-delay value passed on to DelayControlManager.installDelayInfo.
	 */
	private void publish0(Object message, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
		publish0(message, consumeSynchronizeTag, indbtrans, routeKey, -1);
	}

	private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey, int seconds) {
		Limiter.checkAndRecord(SceneCode.MQ.getCode());

		// This check sits outside the try, so its KDException reaches the caller without being
		// logged or rewrapped.
		if (!PublisherSupport.isCanPublishMessage(queueRealName)) {
			throw new KDException(BosErrorCode.jmsmqException, new Object[] {"The current node has been discarded due to grayscale completion,queue name is " + queueRealName });
		}

		try (TraceSpan span = Tracer.create(JMS_TRACE_NAME, "publish0", true);) {

			try (ObserveLogRecord obs = MqObserveCollector.startSend(queueRealName)) {
				span.addTag("queueName", queueRealName);
				// The span tag records the name as first seen. The standardized name is stored
				// back in the field, so later calls and the tag property use it.
				queueRealName = PublisherSupport.getStandardQueue(queueRealName);
				Message message = toMessage(body);
				message.setConsumeSynchronizeTag(consumeSynchronizeTag);
				DelayControlManager.installDelayInfo(message, seconds);
				// When distributed transactions are enabled, the message is registered against the
				// route key and vhost queue and publish0 returns without sending. Otherwise it is
				// handed to recordMqTrans with the route key and still sent immediately below.
				if (indbtrans) {
					if (routeKey == null) {
						throw new KDException(BosErrorCode.sQLConnection, new Object[] {"routKey  can  not be null" });
					}

					if (KdtxSupport.isDtxEnable()) {
						startDTXAndRegistry(message, routeKey, region, vHostQueueName);
						return;
					}

					recordMqTrans(routeKey, message);
				}

				// 正常消息处理
				byte[] bytes = MessageSerde.get().encode(message);
				// The observed size and the payload check both measure the encoded bytes, which
				// include the request context and delay info set above.
				obs.setDataCount(bytes.length);
				checkPayload(bytes, vHostQueueName);

				BytesMessage bytesMessage = session.createBytesMessage();
				bytesMessage.writeBytes(bytes);

                // A positive start delivery time, set by installDelayInfo when a delay was
                // requested, routes the message to JMSDelayManager. That path never creates the
                // producer.
                if (message.getStartDeliverTime() > 0) {
                    JMSDelayManager.publishDelayMessage(bytesMessage, seconds, region, this.vHostQueueName, this.queueRealName);
                } else {
                    if (this.producer == null) {
                        this.producer = JMSProducerFactory.getProducer(this.session, this.region, this.queueRealName);
                    }
                    
                    // The tag property carries the standardized queue name.
                    bytesMessage.setStringProperty("tag", this.queueRealName);
                    this.producer.send(bytesMessage);
                }
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.jmsmqException, "can't send,the reason is " + e.getMessage());
		}
	}

	@Override
	public void $$publishConfirm(byte[] message) {

		try {
			// The producer field is shared with publish0. If it is still null here, it is built
			// from the session and queue name only. The bytes go out as given, with no Message
			// wrapping, tag property or payload check.
			if (producer == null) {
				producer = JMSProducerFactory.getProducer(session, queueRealName);
			}
			BytesMessage bytesMessage = session.createBytesMessage();
			bytesMessage.writeBytes(message);
			producer.send(bytesMessage);

		} catch (Exception e) {
			logger.error("$$publishConfirm error", e);
			throw new KDException(e, BosErrorCode.jmsmqException, "can't publish");
		}
	}

	/**
	 * Each message gets a fresh MQ request context, an ID from IDService and the time it was
	 * built.
	 */
	private Message toMessage(Object body) {

		Message message = new Message();
		message.setBody(body);
		RequestContext rc = RequestContextCreator.createForMQ();
		message.setRequestContext(rc);
		message.setInnerId(IDService.get().genLongId());
		message.setMessageTime();
		return message;
	}

	/**
	 * Partition keys are not supported, so all three partition-key overloads throw.
	 */
	@Override
	public void publish(Object message, String partitionKey) {
		throw new KDException(BosErrorCode.jmsmqException, new Object[] {"SimplePublisher can't publish message with partitionKey directly!" });
	}

	@Override
	public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
		throw new KDException(BosErrorCode.jmsmqException,
				new Object[] {"SimplePublisher can't publishInDbTranscation with partitionKey directly !" });
	}

	@Override
	public void publishDelay(Object message, int seconds, String partitionKey) {
		throw new KDException(BosErrorCode.jmsmqException,
				new Object[] {"SimplePublisher can't publishDelay message with partitionKey directly!" });
	}

	@Override
	public void close() {
		// The producer is closed before the session. A JMSException from either is rethrown as a
		// KDException.
		try {
			if (producer != null) {
				producer.close();
			}
			session.close();
		} catch (JMSException e) {
			throw new KDException(BosErrorCode.jmsmqException, "close error", e);
		}
	}
}
