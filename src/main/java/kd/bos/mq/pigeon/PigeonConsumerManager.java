/*
 * Delivers one stored Pigeon queue message to the consumer registered for its queue and settles it
 * through an acker by ack, deny or discard. innerHandleDelivery loads the stored entity, either
 * from the in-memory cache filled by cacheQueueMessageEntity or from the store database, and
 * decodes it. A message whose delivery time is still ahead is re-inserted; otherwise it goes to
 * the distributed-transaction path or the plain path, and both end in doTraceAndConsume, which
 * calls onMessage. Static maps hold per-queue concurrency and waiting counters set up by
 * registConcurrency, and a time-limited map counts arrivals per inner message id.
 */
package kd.bos.mq.pigeon;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.DLXStrategy;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.observe.MqObserveCollector;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageCommonAcker;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.TimeCacheMap;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;
import kd.bos.thread.SetThreadName;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

/**
 * All members are static, so the caches and counters below are shared by every queue and thread in
 * the process.
 */
public class PigeonConsumerManager {

	private static final Log LOGGER = LogFactory.getLog(PigeonConsumerManager.class);

	private static final Counter noRequestContextCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.noRequestContextCounter");
	private static final Counter decodeMessageErrorCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");
	private static final Counter handlerMessagerErrorCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");
	private static final Counter handlerMessagerTranscationRollBackCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");
	private static final Counter handlerMessagerTranscationRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");
	private static final Counter handlerMessagerRepeateCounter = MetricSystem
			.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");
	private static final Counter consumerCounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
	private static final Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");
	/**
	 * Keyed by message inner id, it counts how often the same message has entered
	 * innerHandleDelivery. It is built with 300 as its TimeCacheMap argument.
	 */
	private static final TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<AtomicInteger>(300);

	static Counter getConsumerCounter() {
		return consumerCounter;
	}

	/**
	 * 队列名称->默认并发数
	 */
	private static final Map<String, Integer> queueName2defconcurrencyMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * 队列名称->计数器
	 */
	private static final Map<String, AtomicInteger> queueName2concurrencyMap = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * 队列名称->waitingCount
	 */
	private static final Map<String, AtomicInteger> queueName2waitingMap = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Entities cached by id, so innerHandleDelivery can skip a database query; the lookup removes
	 * the entry, so a cached entity is used at most once.
	 */
	private static final Map<Long, QueueMessageEntity> id2QueueMessageEntityMap = new ConcurrentHashMap<>();

	/**
	 * Holds only the RECEIVED status description; the getter returns this same array, so callers
	 * share it.
	 */
	public final static String[] consumerProcessStatusArray = new String[] { MessageStatus.RECEIVED.getDesc() };
	
    public static void innerHandleDelivery(String bizType, String queue, PigeonMessageDTO pigeonMessageDTO) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("innerHandleDelivery start,queue:{},id:{}", queue, pigeonMessageDTO.getId());
        }
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByBizType(bizType);
        String messageTable = pigeonMessageDTO.getMessageTable();
        String region;
        QueueMessageEntity messageEntity = null;
        // Only the GENERAL table is looked up. For any other table messageEntity stays null, and
        // the message is logged and returned without touching the acker.
        if (messageTable.equals(MessageTable.GENERAL.getDesc())) {
            messageEntity = PigeonConsumerManager.removeQueueMessageEntity(pigeonMessageDTO.getId());
            if (messageEntity == null) {
                messageEntity = QueueMessageEntityHelper.query(storeDbConfig, pigeonMessageDTO.getId());
            }
        }
        if (messageEntity == null) {
            ExceptionLogger.log("MQError:queryError,messageTable=" + messageTable + ",queue=" + queue + ",id="
                    + pigeonMessageDTO.getId());
            return;
        } else {
            region = messageEntity.getRegion();
        }
        String messageId = String.valueOf(pigeonMessageDTO.getId());
        int reConsumeTime = messageEntity.getReConsumeTime();
        // Every exit path below that settles the message goes through this acker, which is bound
        // to the store config, table and id.
        PigeonAcker acker = new PigeonAcker(storeDbConfig, messageTable, pigeonMessageDTO.getId(), messageId,
                reConsumeTime);
        Message message;
        try {
            message = toMessage(messageEntity.getMsgData());
        } catch (Exception e) {
            acker.discard(messageId);
            decodeMessageErrorCounter.inc();
            ExceptionLogger.log("MQError:toMessage exception, auto discard, messageId=" + messageId + ",queue:" + queue,
                    e);
            return;
        } finally {
            PigeonConsumerManager.removeQueueMessageEntity(pigeonMessageDTO.getId());
        }
        // A message scheduled for later is re-inserted with its remaining delay and this copy is
        // settled, so nothing below runs.
        if (renewDelay(messageId, message, acker, region, queue)) {
            return;
        }
        Consumer consumer = QueueManager.getConsumers().get(queue);
        MessageConsumer messageConsumer = consumer.getMessageConsumer();
        // A non-empty kdtx id routes to _handleDtxDelivery. That path bypasses the repeat guard
        // and this method's catch block.
        boolean dtx = StringUtils.isNotEmpty(message.getKdtxId());
        if (dtx) {
            _handleDtxDelivery(region, queue, message, messageId, reConsumeTime, messageConsumer, acker);
            return;
        }
        long messageInnerId = message.getInnerId();
        // Inner id 0 is not tracked. getAndIncrement returns the previous count, so arrival n sees
        // n-1, and the discard fires on the 102nd arrival, when the previous count of 101 exceeds
        // 100.
        if (messageInnerId != 0) {
            AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
            if (ai == null) {
                ai = new AtomicInteger(0);
                messageRepeatTimes.put(messageInnerId, ai);
            }
            if (ai.getAndIncrement() > 100) {
                acker.discard(messageId);
                messageRepeatTimes.remove(messageInnerId);
                handlerMessagerRepeateCounter.inc();
                ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId
                        + ",queue=" + queue);
                return;
            }
        }
        try {
			_handleDelivery(region, queue, message, messageId, reConsumeTime, messageConsumer, acker);
		} catch (Exception | Error t) {
            if (!acker.hasDone()) {
                int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
                if (tryTimes > 30) {
                    acker.discard(messageId);
                    ExceptionLogger.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId="
                            + messageId, t);
                    return;
                }
                applyWait(tryTimes);
                acker.deny(messageId);
                ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
				return;
            } else{
            	ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
            	return;
            }
        } finally {
            // The repeat counter is kept only when the message was denied, so repeated
            // redeliveries add up; any other outcome resets it.
            if (!acker.isDenied()) {
                messageRepeatTimes.remove(messageInnerId);
            }
        }
    }
	
	/**
	 * remainSeconds is truncated: a start time 2500 ms ahead gives 2 and re-schedules, while 800
	 * ms ahead gives 0 and consumes now. The whole message is re-encoded and inserted with a
	 * schedule time from remainSeconds. The current copy is then discarded, or denied if encoding
	 * or insert fails. It returns true whenever a re-schedule was attempted.
	 */
	private static boolean renewDelay(String messageId, Message message, MessageCommonAcker acker, String region,
			String queue) {
		int remainSeconds = (int) ((message.getStartDeliverTime() - System.currentTimeMillis()) / 1000);
		if (message.getStartDeliverTime() > 0 && remainSeconds > 0) {
            try {
                byte[] bytes = MessageSerde.get().encode(message);
                PigeonPublisher publisher = new PigeonPublisher(PigeonmqFactory.getVhost(), region, queue);
                publisher.dbInsert(queue, bytes, publisher.changeDelayToSchTime(remainSeconds));
                acker.discard(messageId);
            } catch (Exception e) {
                acker.deny(messageId);
                ExceptionLogger.log("renew delay for queue " + queue + " error ", e);
            }
            return true;
		}
		return false;
	}

	/**
	 * Checks run in this order: request context, kdtx receive marking, transaction tag, tenant
	 * block, dead-letter routing, then consume. isManual and dbTransEnd are set along the way and
	 * read by the finally block.
	 */
	private static void _handleDtxDelivery(String region, String queue, Message message, String messageId,
			int reConsumeTime, MessageConsumer messageConsumer, MessageCommonAcker acker) {
		boolean isManual = false;
		boolean dbTransEnd = true;
		DBRoute dbRoute = DBRoute.of(message.getRouteKey());
		boolean isResend = reConsumeTime > 0;

		try {
			// Without a request context the message is discarded, but it is still marked received
			// for its kdtx id and seq.
			if (!createTraceAndRequestContext(message)) {
				acker.discard(messageId);
				KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
				ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
				noRequestContextCounter.inc();
				return;
			}

			// On first receipt the mark is written, and a failed write denies so the message is
			// retried. An already-received first delivery proceeds only if it is under manual
			// compensation; otherwise it is a duplicate and is discarded. A resend is discarded
			// when mqSecondCompensate returns true.
			final boolean isReceived = KdtxSupport.isReceived(dbRoute,message.getKdtxId(),message.getSeq());
			if (!isReceived) {
				try {
					KdtxSupport.received(dbRoute,message.getKdtxId(),message.getSeq());
				} catch(Exception e) {
					acker.deny(messageId);
					KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
							"MQError:message update receive statue error, will requeue",true);
					noRequestContextCounter.inc();
					return;
				}
			} else if(!isResend) {
				if (!(isManual=KdtxSupport.isManual(message.getKdtxId(), message.getSeq()))) {
					acker.discard(messageId);
					return;
				}
			} else {
				if(KdtxSupport.mqSecondCompensate(message.getKdtxId(),message.getSeq())) {
					acker.discard(messageId);
					return;
				}
			}

			// This applies only when the kdtx id doubles as the transaction tag. A rolled-back or
			// absent transaction discards the message; the absent case also clears dbTransEnd, so
			// the finally block does not end the consumer.
			if(message.getKdtxId().equals(message.getTranscationTag())) {
				if(TranscationSupport.instance().isRollBack(message.getTranscationTag())) {
					acker.discard(messageId);
					return;
				}

				if(!TranscationSupport.instance().existXid(message.getRouteKey(), message.getTranscationTag())){
					acker.discard(messageId);
					dbTransEnd = false;
					return;
				}
			}

			KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
					String.format("message[isReceived:%s,isManual:%s] start execute", isReceived, isManual),
					false);

			RequestContext rc = RequestContext.get();
			// A blocked tenant parks the thread for one second before denying, slowing the requeue
			// loop.
			if (isforbiddenTenantCode(rc.getTenantCode())) {
				LockSupport.parkNanos(1000000000L);
				acker.deny(messageId);
				return;
			}
			// The dead-letter publisher receives the acker and settles the message itself.
			if (DLXConfig.isSendDLX(message.getRequestContext())) {
				message.setDLXMessage(true);
				DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId,
						acker);
				return;
			}
			doTraceAndConsume(region, queue, message, messageId, isResend, messageConsumer, acker);
			if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT)
				MessageRecord.update(2, message.getInnerId());
		} catch (Exception | Error t) {
			// Waits 100 ms through applyWait(1) before denying; an already-settled acker is left
			// as it is.
			if (!acker.hasDone()) {
				applyWait(1);
				acker.deny(messageId);
				KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(),
						"common exception auto deny,errorMsg:" + t.getMessage(), true);
			}

			ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
			return ;
		} finally {
			KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "execute finished", false);
			// The kdtx consumer is ended only after an ack, or after a discard where dbTransEnd is
			// still true. A denied message stays open for redelivery; manual compensation is also
			// marked successful.
			if (acker.isAcked() || (acker.isDiscarded() && dbTransEnd)) {
				if (isManual) {
					KdtxSupport.compensateSuccess(message.getKdtxId(), message.getSeq());
				}
				KdtxSupport.endConsumer(dbRoute,message.getKdtxId());
			}
		}

	}

	/**
	 * Runs the same context, tenant and dead-letter checks as the kdtx path, plus the transaction
	 * gate, but keeps no kdtx records. Exceptions propagate to the caller.
	 */
	public static void _handleDelivery(String region, String queue, Message message, String messageId, int reConsumeTime,
			MessageConsumer messageConsumer, MessageCommonAcker acker) {
		if (!createTraceAndRequestContext(message)) {
			acker.discard(messageId);
			ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
			noRequestContextCounter.inc();
			return;
		}

		RequestContext rc = RequestContext.get();
		if (isforbiddenTenantCode(rc.getTenantCode())) {
			LockSupport.parkNanos(1000000000L);
			acker.deny(messageId);
			return;
		}
		if (DLXConfig.isSendDLX(message.getRequestContext())) {
			message.setDLXMessage(true);
			DLXMesPubFactory.getDLXMessagePublisher().sendMessage(region, queue, message, messageId,
					acker);
			return ;
		}
		if (!isTransactionSubmit(message, messageId, messageConsumer, acker)) {
			return;
		}
		boolean isResend = reConsumeTime > 0;
		doTraceAndConsume(region, queue, message, messageId, isResend, messageConsumer, acker);
        if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT)
            MessageRecord.update(2, message.getInnerId());
    }

	private static boolean isTransactionSubmit(Message message, String messageId, MessageConsumer messageConsumer,
			MessageCommonAcker acker) {
		// A null tag means the message has no transaction and can be consumed at once.
		String xid = message.getTranscationTag();
		if (xid == null) {
			return true;
		}
		int loop = -1;
		String messageRouteKey;
		String consumeRouteKey;
		int max = 3;
		boolean isMessageTimeout = isMessageTimeout(message);
		boolean existXid;
		// loop starts at -1, so checks run with loop 0, 1, 2 and 3 and break at 3. The waits are
		// 0, 100 ms and 2 s, so at most four existXid checks take about 2.1 s. A timed-out message
		// breaks after its first check.
		do {
			if (TranscationSupport.instance().isRollBack(xid)) {
				acker.discard(messageId);
				handlerMessagerTranscationRollBackCounter.inc();
				return false;
			}
			existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
			if (max == ++loop || isMessageTimeout) {
				break;
			}
			applyWait(loop);
		} while (!existXid);
		if (!existXid) {
			waitDeal(messageId, message, acker, xid);
			return false;
		}
		messageRouteKey = message.getRouteKey();
		consumeRouteKey = messageConsumer.getRouteKey();
		if (consumeRouteKey == null) {
			consumeRouteKey = messageRouteKey;
		}
		// The consumed-id record is kept under the consumer's route key, which falls back to the
		// message's route key. An existing record marks a duplicate.
		if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
			acker.discard(messageId);
			handlerMessagerTranscationRepeateCounter.inc();
			return false;
		}
		String _consumeRouteKey = consumeRouteKey;
		// After the ack, the xid is recorded as consumed and deleted. Failures here are only
		// logged, because the message is already acked.
		acker.setAckedCallBack(() -> {
			try {
				TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
				TranscationSupport.instance().deleteXid(messageRouteKey, xid);
			} catch (Exception e) {
				ExceptionLogger.log("mq TranscationSupport error of acktion" + messageId, e);
			}
		});
		return true;
	}

	/**
	 * A retryTimes of -1 selects the try-count strategy; any other value selects the
	 * delivery-count strategy.
	 */
	private static void waitDeal(String messageId, Message message, MessageCommonAcker acker, String xid) {
		if (message.getRetryTimes() != -1) {
			delayStrategy(messageId, message, acker);
		} else {
			timesStrategy(messageId, message, acker, xid);
		}
	}

	private static void delayStrategy(String messageId, Message message, MessageCommonAcker acker) {
		int retryTimes = message.getRetryTimes();
		// A retry count of 14 or more discards; lower values deny for another delivery.
		if (retryTimes >= 14) {
			acker.discard(messageId);
		} else {
			acker.deny(messageId);
		}
	}

	private static void timesStrategy(String messageId, Message message, MessageCommonAcker acker, String xid) {
		// Tries are counted per xid. More than 30, or a timed-out message, discards; otherwise the
		// thread waits per applyWait, then denies.
		int tryTimes = TranscationSupport.instance().tryTimes(xid);
		if (tryTimes > 30 || isMessageTimeout(message)) {
			acker.discard(messageId);
			handlerMessagerTranscationRollBackCounter.inc();
		} else {
			applyWait(tryTimes);
			acker.deny(messageId);
		}
	}

	private static void doTraceAndConsume(String region, String queue, Message message, String messageId,
			boolean resend, MessageConsumer messageConsumer, MessageCommonAcker acker) {
		// Try-with-resources closes the span and the observe record even when onMessage throws.
		try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true);
				ObserveLogRecord obs = MqObserveCollector.startConsume(queue);
		) {
			span.addTag("messageId", messageId);
			span.addTag("resent", Boolean.toString(resend));
			span.addTag("queue", queue);
			span.addTag("region", region);
			try {
				activeCounter.inc();
				ConsumerStats.incrementActiveCount(queue, messageId);
				messageConsumer.onMessage(message.getBody(), messageId, resend, acker);
				// A consumer that returns without settling gets an automatic ack.
				if (!acker.hasDone()) {
					acker.ack(messageId);
				}
			} catch (Exception t) {
				if (!acker.hasDone()) {
					handlerMessagerErrorCounter.inc();
					ExceptionLogger.log(
							"MQError:onMessage uncatched exception, auto discard, messageId=" + messageId, t);
					acker.discard(messageId);
				} else {
					ExceptionLogger.log("MQError:onMessage uncatched exception, messageId=" + messageId, t);
				}
			} finally {
				// The active counters are decremented in finally, pairing every increment.
				activeCounter.dec();
				ConsumerStats.decrementActiveCount(queue, messageId);
			}
		}
	}

	private static boolean isMessageTimeout(Message message) {
		// The property is in seconds, default 300, and multiplying by 1000L gives milliseconds.
		// With the default, a message written 301 s ago counts as timed out.
		long timeout = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;
		return System.currentTimeMillis() - message.getMessageTime() > timeout;
	}

	/**
	 * Each delivery gets a fresh trace id, set on the thread name and the context before the
	 * context is restored. It returns false when the message carries no context.
	 */
	private static boolean createTraceAndRequestContext(Message message) {
		RequestContext rc = message.getRequestContext();
		if (rc == null) {
			return false;
		}
		String traceId = TraceIdUtil.createTraceIdString();
		SetThreadName.setTraceId(traceId);
		rc.setTraceId(traceId);
		RequestContextCreator.restoreForMQ(rc);
		return true;
	}

	/**
	 * Zero or negative means no wait, 1 parks 100 ms, and n of 2 or more parks n seconds, for
	 * example 30 parks 30 s.
	 */
	private static void applyWait(int tryTimes) {
		if (tryTimes < 1) {
			return;
		}
		if (tryTimes == 1) {
			LockSupport.parkNanos(100000000);
		} else {
			LockSupport.parkNanos(1000000000L * tryTimes);
		}
	}

	private static Message toMessage(byte[] body) {
		return MessageSerde.get().decode(body);
	}

	private static boolean isforbiddenTenantCode(String tenantCode) {
		// A monitor pause blocks every tenant, regardless of the property.
		if(Instance.isPausedServiceByMonitor()) {
			return true;
		}
		String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
		if(fbStr == null) return false;
		// The list splits on comma or semicolon and matches ignoring case, so "a;B" blocks tenant
		// "b".
		String[] fbTenantCodes = fbStr.split(",|;");
		if(fbTenantCodes == null) return false;
		for (String fbcode : fbTenantCodes) {
			if(tenantCode.equalsIgnoreCase(fbcode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Concurrency is capped at 10, so 25 becomes 10. putIfAbsent keeps the existing counters when
	 * a queue registers again. The waiting value is concurrency times the property, default 10,
	 * for example 10 gives 100.
	 */
	public static void registConcurrency(String queueRealName, final int concurrency) {
		int concurrencyValue = Math.min(concurrency, 10);
		queueName2defconcurrencyMap.putIfAbsent(queueRealName, concurrencyValue);
		queueName2concurrencyMap.putIfAbsent(queueRealName, new AtomicInteger(concurrencyValue));
		int waitValue = getWaitingValue(concurrencyValue);
		queueName2waitingMap.putIfAbsent(queueRealName, new AtomicInteger(waitValue));
	}

	public static int getWaitingValue(int concurrency) {
		return concurrency * Integer.getInteger("mq.pigeon.consumer.concurrency.wait", 10);
	}

	/**
	 * Returns the live key view, so later registrations and removals show through it.
	 */
	public static Set<String> getQueueNameSet() {
		return queueName2concurrencyMap.keySet();
	}

	public static void removeConcurrency(String queueRealName) {
		LOGGER.info("removeConcurrency,queueRealName:{}", queueRealName);
		queueName2defconcurrencyMap.remove(queueRealName);
		queueName2concurrencyMap.remove(queueRealName);
		queueName2waitingMap.remove(queueRealName);
	}

	/**
	 * Returns the same live counter as getConcurrency, or null for an unregistered queue.
	 */
	public static AtomicInteger mserviceGetConcurrency(String queueRealName) {
		return queueName2concurrencyMap.get(queueRealName);
	}

	public static AtomicInteger getConcurrency(String queueRealName) {
		return queueName2concurrencyMap.get(queueRealName);
	}

	public static AtomicInteger getWaiting(String queueRealName) {
		return queueName2waitingMap.get(queueRealName);
	}

	public static String[] getConsumerProcessStatusArray() {
		return consumerProcessStatusArray;
	}

	public static void cacheQueueMessageEntity(QueueMessageEntity queueMessageEntity) {
		// A later entity with the same id replaces the earlier one.
		PigeonConsumerManager.id2QueueMessageEntityMap.put(queueMessageEntity.getId(), queueMessageEntity);
	}

	public static QueueMessageEntity removeQueueMessageEntity(long id) {
		return PigeonConsumerManager.id2QueueMessageEntityMap.remove(id);
	}

	/**
	 * Messages whose entities are cleared fall back to a database query in innerHandleDelivery.
	 */
	public static void clearQueueMessageEntity() {
		LOGGER.info("PigeonConsumerManager clearQueueMessageEntity,size=" + PigeonConsumerManager.id2QueueMessageEntityMap.size());
		PigeonConsumerManager.id2QueueMessageEntityMap.clear();
	}

}
