/*
 * Subscribes a RabbitMQ channel to one queue and settles each delivered message through an acker
 * by ack, deny or discard. Each body is decoded into a Message, then passes through checks for
 * delayed delivery, distributed-transaction (kdtx) state, transaction tags, forbidden tenants and
 * cross-cluster dlx forwarding before reaching the MessageConsumer's onMessage. handleDelivery
 * runs that pipeline inline, on a pool shared by all instances, or, when sticky sessions are
 * enabled, on a host picked by hashing the tenant id, with the remote result mirrored on the local
 * delivery. A static per region and queue counter of running pool tasks is shared by every
 * instance for that queue, and it blocks start and resubscription while tasks are still running.
 * An abnormal channel close triggers a resubscription on a fresh channel.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.AMQImpl;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.delay.RabbitMQDelayManager;
import kd.bos.mq.dlx.DLXConfig;
import kd.bos.mq.dlx.DLXMesPubFactory;
import kd.bos.mq.dlx.DLXStrategy;
import kd.bos.mq.dlx.MessageRecord;
import kd.bos.mq.observe.MqObserveCollector;
import kd.bos.mq.rabbit.stickysession.RabbitConsumerManager;
import kd.bos.mq.rabbit.stickysession.RabbitRpcAcker;
import kd.bos.mq.rabbit.stickysession.RabbitRpcEnvelope;
import kd.bos.mq.rabbit.stickysession.RabbitRpcRequest;
import kd.bos.mq.rabbit.stickysession.RabbitRpcResponse;
import kd.bos.mq.stat.ConsumerStats;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.TimeCacheMap;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.stickysession.ConsistentHashingBucketWrapper;
import kd.bos.stickysession.StickySessionConsistentHashingManager;
import kd.bos.stickysession.StickySessionConstants;
import kd.bos.thread.SetThreadName;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * The client calls handleDelivery and handleShutdownSignal as a DefaultConsumer callback, and
 * start, $$stop and the getters serve the Consumer interface.
 */
public class RabbitConsumer extends DefaultConsumer implements Consumer {

    /**
     * These metric counters are static, so every consumer in the JVM adds to the same ones, and
     * each is bumped on one specific discard, failure or activity path below.
     */
    private static Counter noRequestContextCounter = MetricSystem.counter("kd.metrics.mq.consumer.noRequestContextCounter");
    private static Counter decodeMessageErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");
    private static Counter handlerMessagerErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");
    private static Counter handlerMessagerTranscationRollBackCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");
    private static Counter handlerMessagerTranscationRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");
    private static Counter handlerMessagerRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");
    private static Counter consumerCounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
    private static Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");
    /**
     * Read once at class load and parsed on the next line. A non-numeric value therefore fails
     * class initialization, not an individual delivery.
     */
    private static String maxPoolCount = System.getProperty("mq.consumer.maxpoolsize", "32");
    /**
     * One pool serves every RabbitConsumer in the JVM, built with 5 and the configured maximum.
     * Queues compete for its threads, and parked waits in applyWait hold a thread for their full
     * duration.
     */
    private static ThreadPool pool = ThreadPools.newCachedThreadPool("RabbitMqAsyncConsumer", 5, Integer.parseInt(maxPoolCount));
    /**
     * Counts deliveries per message innerId for the repeat guard in innerHandleDelivery. It is per
     * instance, so the count is not shared with other consumers of the same queue.
     */
    private TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<>(300);

    /**
     * Keyed by region concatenated with queue, so all consumers of the same region and queue share
     * one counter.
     */
    private static Map<String, AtomicInteger> queueActiveCountMap = new ConcurrentHashMap<>(2);

    /**
     * Number of pool tasks started by localThreadPoolHandleDelivery that are still running for
     * this region and queue. Inline, remote-RPC and RPC-receiving paths do not change it.
     */
    private final AtomicInteger queueActiveThreadCount;
    private Channel channel;
    private String queue;
    private boolean autoAck;
    private int concurrency;
    private int maxQueueLength;
    private MessageConsumer mc;
    private String region;
    /**
     * Volatile so that isStarted, read from other threads, sees the value written by start or
     * $$stop.
     */
    private volatile boolean isStartedFlag;
    private Date startAt;

    public RabbitConsumer(String region, String queue, boolean autoAck, int concurrency,
                          MessageConsumer mc, int maxQueueLength, Channel channel) {
        super(channel);
        this.channel = channel;
        this.region = region;
        this.queue = queue;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
        this.maxQueueLength = maxQueueLength;
        // computeIfAbsent makes a second consumer for the same region and queue reuse the existing
        // counter instead of resetting it. For example, region "r1" and queue "q" share key "r1q".
        this.queueActiveThreadCount = queueActiveCountMap.computeIfAbsent(region + queue, (k) -> new AtomicInteger(0));
        // Counts constructed consumers. Nothing in this class decrements it.
        consumerCounter.inc();
    }

    /**
     * Returns true for every tenant while the monitor has paused the service. Otherwise it
     * compares the code case-insensitively against the property list. For example, with "t1;T2"
     * set, tenant code "t2" is forbidden. tenantCode must be non-null whenever the property is
     * set.
     */
    private static boolean isforbiddenTenantCode(String tenantCode) {
        if (Instance.isPausedServiceByMonitor()) {
            return true;
        }
        String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
        if (fbStr == null) {
            return false;
        }
        // Entries may be separated by either a comma or a semicolon.
        String[] fbTenantCodes = fbStr.split(",|;");
        for (String fbcode : fbTenantCodes) {
            if (tenantCode.equalsIgnoreCase(fbcode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getQueueName() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    @Override
    public boolean isAutoAck() {
        return this.autoAck;
    }

    @Override
    public int getConcurrency() {
        return this.concurrency;
    }

    @Override
    public int getMaxQueueLength() {
        return this.maxQueueLength;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return this.mc;
    }

    @Override
    public void start() {

        isStartedFlag = true;
        startAt = new Date();
        // Pool tasks left over from an earlier subscription for this region and queue make start
        // close the channel and return without subscribing. The started flag and start time set
        // above are kept.
        if (queueActiveThreadCount.get() > 0) {
            ExceptionLogger.warn("rabbitConsumer not start because of activeThread is " + queueActiveThreadCount.get() + ",need " + concurrency + "," + queue);
            try {
                channel.close();
            } catch (Exception e) {
                ExceptionLogger.log("Can't close channel for queue " + queue, e);
            }
            return;
        }
        // Called outside the try, so anything it throws reaches the caller unwrapped rather than
        // as the KDException below.
        QueueManager.declareIfNeed(channel, region, queue, maxQueueLength);
        try {
            // The prefetch count equals concurrency, so the broker keeps at most that many
            // unacknowledged deliveries on this channel. RabbitMQ ignores prefetch when autoAck is
            // true.
            channel.basicQos(concurrency);
            Map<String, Object> argumentMap = new HashMap<>();
            argumentMap.put("kd-instanceId", Instance.getInstanceId());
            argumentMap.put("kd-ip", NetAddressUtils.getLocalIpAddress());
            String consumerTag = "kd-" + queue + "-" + Instance.getInstanceId();
            // Subscribes with noLocal and exclusive both false. The instance id and local IP go in
            // the consumer arguments, and the tag is fixed per queue and instance. The same
            // argument building is repeated in handleShutdownSignal.
            channel.basicConsume(queue, autoAck, consumerTag, false, false, argumentMap, this);
            // Registration puts this host into the host list that remoteThreadPoolHandleDelivery
            // hashes tenants over.
            if (StickySessionConstants.STICKYSESSION_LB_MQ_ENABLE_VALUE) {
                //注册mq lb
                RabbitConsumerManager.regist(queue);
            }
        } catch (IOException e) {
            ExceptionLogger.log("Can't init consumer for queue " + queue, e);
            // Wraps the IOException in a KDException so the caller learns that the subscription
            // failed.
            throw new KDException(e, BosErrorCode.mqException, new Object[]{"Can't init consumer for queue " + queue});
        }

    }

    @Override
    public void $$stop() {
        // The flag is cleared before the close. channel.close() closes with the normal reply code,
        // so handleShutdownSignal does not resubscribe. If close throws, the sticky-session
        // unregistration is skipped and the error is only logged.
        try {
            isStartedFlag = false;
            channel.close();
            if (StickySessionConstants.STICKYSESSION_LB_MQ_ENABLE_VALUE) {
                RabbitConsumerManager.unregist(queue);
            }
        } catch (Exception e) {
            ExceptionLogger.log("error when stop mqchannel" + queue, e);
        }
    }

    @Override
    public boolean isStarted() {
        return isStartedFlag;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        if (Config.disableParallelConsume()) {
            // Inline processing blocks later deliveries on this channel until it returns, and it
            // does not touch queueActiveThreadCount.
            RabbitAcker acker = new RabbitAcker(channel, autoAck);
            innerHandleDelivery(acker, consumerTag, envelope, properties, body);
        } else {
            if (StickySessionConstants.STICKYSESSION_LB_MQ_ENABLE_VALUE) {
                //开启stickysession后mq处理流程分为两步:
                //1.接收消息的的机器算好自己要交给处理的机器（如果算出自己获取到的机器是自己则走旧逻辑，本机执行）
                //2.调用目标机器dubbo接口开始消费
                remoteThreadPoolHandleDelivery(consumerTag, envelope, properties, body);
            } else {
                // Without sticky sessions, every delivery goes to the shared pool.
                localThreadPoolHandleDelivery(consumerTag, envelope, properties, body);
            }
        }
    }

    private void localThreadPoolHandleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // The increment and the matching decrement in finally bracket the whole processing, so
        // start and handleShutdownSignal see in-flight work for this queue.
        pool.execute(() -> {
            try {
                queueActiveThreadCount.incrementAndGet();
                RabbitAcker acker = new RabbitAcker(channel, autoAck);
                innerHandleDelivery(acker, consumerTag, envelope, properties, body);
            } finally {
                queueActiveThreadCount.decrementAndGet();
            }
        });
    }

    /**
     * 根据租户一致性哈希选择目标机器，命中本机则本地线程池处理，否则通过rpc交给目标机器消费
     */
    private void remoteThreadPoolHandleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // This acker settles the delivery on the local channel. It is used for decode failures and
        // to mirror the remote result. Deliveries routed locally create their own acker instead.
        RabbitAcker rabbitAcker = new RabbitAcker(channel, autoAck);
        String messageId = String.valueOf(envelope.getDeliveryTag());
        Message message;
        try {
            //先反序列化message
            message = toMessage(body);
        } catch (Exception e) {
            rabbitAcker.discard(messageId);
            decodeMessageErrorCounter.inc();
            ExceptionLogger.log("MQError:toMessage exception, auto discard, messageId=" + messageId + ",queue:" + queue, e);
            return;
        }
        // Hosts registered for this queue. An empty or missing list means no hashing is possible,
        // so the message stays local.
        List<String> hostList = RabbitConsumerManager.getQueueHostList(queue);
        if (CollectionUtils.isEmpty(hostList)) {
            //如果queue没有注册的ip信息为空，则直接本地执行
            localThreadPoolHandleDelivery(consumerTag, envelope, properties, body);
            return;
        }
        //取本机ip，如果命中本机ip，选择本地线程池处理
        String targetHost = NetAddressUtils.getLocalIpAddress();
        try {
            ConsistentHashingBucketWrapper<String> mqHashingBucket = StickySessionConsistentHashingManager.getOrCreateMqHashingBucket(queue, hostList);
            String tenantId = message.getRequestContext().getTenantId();
            if (StringUtils.isEmpty(tenantId)) {
                // A message without a tenant id is hashed by the first tenant of the current
                // environment. If that list is empty, get(0) throws, and the catch keeps the local
                // target.
                tenantId = AccountUtils.getAllTenantsByCurrentEnv().get(0).getId();
            }
            // Picks the host for this tenant from the bucket built over the queue's host list.
            targetHost = mqHashingBucket.getNextBucket(tenantId);
        } catch (Exception e) {
            ExceptionLogger.log("mqHashingBucket getBucket error,queue:" + queue + ",hostList:" + hostList, e);
        }
        //单测时候特殊
        boolean junitLocalRpcEnable = Boolean.parseBoolean(System.getProperty("stickysession.lb.hash.mq.junit.localrpc.enable", "false"));
        if (junitLocalRpcEnable) {
            doRemoteThreadPoolHandleDelivery(rabbitAcker, message, messageId, consumerTag, envelope, body, targetHost);
            return;
        }
        // A message hashed to this host is decoded again inside innerHandleDelivery; the decoded
        // message above is discarded.
        if (targetHost.equals(NetAddressUtils.getLocalIpAddress())) {
            localThreadPoolHandleDelivery(consumerTag, envelope, properties, body);
            return;
        }
        //如果命中其他ip，则走rpc远程处理流程
        doRemoteThreadPoolHandleDelivery(rabbitAcker, message, messageId, consumerTag, envelope, body, targetHost);
    }

    /**
     *
     * 该方法会进入下游机器接口RabbitRpcService::consume
     * 所有需要在远程处理的都在这里
     * @param rabbitAcker rabbitAcker
     * @param message 中台序列化的payload
     * @param messageId messageId
     * @param consumerTag consumerTag
     * @param envelope envelope
     * @param targetHost targetHost
     */
    private void doRemoteThreadPoolHandleDelivery(RabbitAcker rabbitAcker, Message message, String messageId, String consumerTag, Envelope envelope, byte[] body, String targetHost) {
        // Runs on the shared pool without touching queueActiveThreadCount, so start and
        // handleShutdownSignal do not wait for these RPC calls.
        pool.execute(() -> {
            try {
                // Restores the message's request context on this pool thread before the call. A
                // message without one is discarded here rather than sent.
                if (!createTraceAndRequestContext(message)) {
                    rabbitAcker.discard(messageId);
                    ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
                    noRequestContextCounter.inc();
                    return;
                }
                // Only the envelope copy, queue name, consumer tag and raw body are sent; the
                // remote side decodes the body itself.
                RabbitRpcEnvelope rabbitRpcEnvelope = RabbitRpcEnvelope.copy(envelope);
                int timeout = StickySessionConstants.STICKYSESSION_LB_MQ_RPC_TIMEOUT_VALUE;
                // Set on this thread just before the invoke so the RPC uses the sticky-session
                // timeout.
                EndPointInvokeServiceHelper.LOCAL_TIMEOUT.set(timeout);
                RabbitRpcRequest request = new RabbitRpcRequest();
                request.setQueueRealName(queue);
                request.setConsumerTag(consumerTag);
                request.setRabbitRpcEnvelope(rabbitRpcEnvelope);
                request.setBody(body);
                // The placeholder response carries an acker already marked denied. If invoke
                // throws KDException, this response is kept, and the branch below denies the local
                // delivery so the message is requeued.
                RabbitRpcResponse response = new RabbitRpcResponse();

                RabbitRpcAcker rabbitRpcAcker = new RabbitRpcAcker();
                rabbitRpcAcker.deny("");
                response.setRabbitRpcAcker(rabbitRpcAcker);

                //直连目标机器，端口取dubbo.protocol.port，默认20880
                try {
                    // Only KDException is mapped to a result. Any other exception, or a null
                    // response, goes to the outer catch, which denies the unsettled message.
                    response = (RabbitRpcResponse) EndPointInvokeServiceHelper.invoke(targetHost,
                            System.getProperty("dubbo.protocol.port", "20880"), "kd.bos.mq.rabbit.stickysession.RabbitRpcService",
                            "consume", new Object[]{request});
                } catch (KDException ex) {
                    ExceptionLogger.log("mq rpc consume error,targetHost:" + targetHost, ex);
                }
                // The response's acker records how the remote consumer settled the message.
                rabbitRpcAcker = response.getRabbitRpcAcker();
                //源端机器ack,根据rpcAcker，来决定经过rpc后，源端mq的ack操作
                if (!rabbitRpcAcker.hasDone()) {
                    rabbitAcker.ack(messageId);
                    return;
                }
                // Ack, deny and discard are each copied one to one onto the local delivery.
                if (rabbitRpcAcker.isAcked()) {
                    rabbitAcker.ack(messageId);
                } else if (rabbitRpcAcker.isDenied()) {
                    rabbitAcker.deny(messageId);
                } else if (rabbitRpcAcker.isDiscarded()) {
                    rabbitAcker.discard(messageId);
                }
            } catch (Exception e) {
                ExceptionLogger.log("doRemoteThreadPoolHandleDelivery error", e);
                // Denies only if the local delivery is still unsettled. An exception after a
                // mirrored ack therefore does not settle the delivery twice.
                if (!rabbitAcker.hasDone()) {
                    rabbitAcker.deny(messageId);
                }
            }
        });
    }

    /**
     *  rpc端远程执行时调用该方法
     *
     */
    public void remoteRpcPoolHandleDelivery(AbstractRabbitAcker abstractRabbitAcker, String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        //下游机器进行消费
        innerHandleDelivery(abstractRabbitAcker, consumerTag, envelope, properties, body);
    }

    private void innerHandleDelivery(AbstractRabbitAcker acker, String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // The delivery tag, as a string, serves as the message id for every acker call and log
        // line.
        String messageId = String.valueOf(envelope.getDeliveryTag());
        Message message;
        try {
            // A body that cannot be decoded is discarded, never requeued, since redelivery would
            // fail the same way.
            message = toMessage(body);
        } catch (Exception e) {
            acker.discard(messageId);
            decodeMessageErrorCounter.inc();
            ExceptionLogger.log("MQError:toMessage exception, auto discard, messageId=" + messageId + ",queue:" + queue, e);
            return;
        }
        // Runs before every other check, so a message not yet due is republished to the delay
        // queue without consulting transactions or tenants.
        if (renewDelay(messageId, message, acker)) {
            return;
        }
        // kdtx messages take their own path and skip the repeat guard below.
        if (StringUtils.isNotEmpty(message.getKdtxId())) {
            _handleDtxDelivery(envelope, message, acker);
            return;
        }
        long messageInnerId = message.getInnerId();
        // An innerId of 0 is not counted.
        if (messageInnerId != 0) {
            AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
            if (ai == null) {
                ai = new AtomicInteger(0);
                messageRepeatTimes.put(messageInnerId, ai);
            }
            // getAndIncrement returns the old count, so the nth delivery sees n-1. The discard
            // first happens on the 102nd delivery of one innerId (old value 101 > 100) while the
            // entry is kept.
            if (ai.getAndIncrement() > 100) {
                acker.discard(messageId);
                messageRepeatTimes.remove(messageInnerId);
                handlerMessagerRepeateCounter.inc();
                ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId=" + messageId + ",queue=" + queue);
                return;
            }
        }

        try {
            _handleDelivery(consumerTag, envelope, messageId, message, acker);
        } catch (Exception | Error t) {
            if (!acker.hasDone()) {
                int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
                if (tryTimes > 30) {
                    acker.discard(messageId);
                    ExceptionLogger.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId=" + messageId, t);
                    return;
                }
                applyWait(tryTimes);
                acker.deny(messageId);
                ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
            } else {
                ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId=" + messageId, t);
            }
        } finally {
            // Only a denied (requeued) message keeps its repeat count. Acked or discarded ones
            // drop the entry, so the count tracks consecutive requeues.
            if (!acker.isDenied()) {
                messageRepeatTimes.remove(messageInnerId);
            }
        }
    }

    private boolean renewDelay(String messageId, Message message, AbstractRabbitAcker acker) {
        // Integer division truncates. For example, a start time 90.9 s ahead gives 90, and one
        // less than 1 s ahead gives 0, so that message is processed now.
        int remainSeconds = (int) ((message.getStartDeliverTime() - System.currentTimeMillis()) / 1000);
        if (message.getStartDeliverTime() > 0 && remainSeconds > 0) {
            try {
                // The remaining seconds choose the delay level. The original delivery is discarded
                // only after the delayed copy is published, so a publish failure denies it and the
                // message is requeued.
                MetaTime metaTime = DelayControlManager.selectMaxMetaTime(remainSeconds);
                byte[] bytes = MessageSerde.get().encode(message);
                RabbitMQDelayManager.publishDelayMessageConfirmModel(bytes, channel, queue, metaTime);
                acker.discard(messageId);
            } catch (Exception e) {
                acker.deny(messageId);
                ExceptionLogger.log("renew delay for queue " + queue + " error ", e);
            }
            // True means this method has already settled the delivery, and the caller must stop.
            return true;
        } else {
            return false;
        }
    }

    private void _handleDtxDelivery(Envelope envelope, Message message, AbstractRabbitAcker acker) {
        String messageId = String.valueOf(envelope.getDeliveryTag());
        boolean isManual = false;
        // The kdtx receive and end records are kept per database route taken from the message's
        // route key.
        DBRoute dbRoute = DBRoute.of(message.getRouteKey());
        boolean dbTransEnd = true;
        try {
            // A message without a context is still marked received before being discarded.
            if (!createTraceAndRequestContext(message)) {
                acker.discard(messageId);
                KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
                noRequestContextCounter.inc();
                return;
            }
            // The first receipt is recorded. If recording fails, the message is denied so that a
            // later delivery can retry recording.
            boolean isReceived = KdtxSupport.isReceived(dbRoute, message.getKdtxId(), message.getSeq());
            if (!isReceived) {
                try {
                    KdtxSupport.received(dbRoute, message.getKdtxId(), message.getSeq());
                } catch (Exception e) {
                    acker.deny(messageId);
                    KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "MQError:message update receive statue error, will requeue", true);
                    noRequestContextCounter.inc();
                    return;
                }
            } else {
                //已接收过
                if (!envelope.isRedeliver()) {
                    isManual = KdtxSupport.isManual(message.getKdtxId(), message.getSeq());
                    if (!isManual) {
                        acker.discard(messageId);
                        return;
                    }
                } else {
                    if (KdtxSupport.mqSecondCompensate(message.getKdtxId(), message.getSeq())) {
                        acker.discard(messageId);
                        return;
                    }
                }
            }
            //消息绑定了事务时，先检查事务状态
            if (message.getKdtxId().equals(message.getTranscationTag())) {
                if (TranscationSupport.instance().isRollBack(message.getTranscationTag())) {
                    acker.discard(messageId);
                    return;
                }
                if (!TranscationSupport.instance().existXid(message.getRouteKey(), message.getTranscationTag())) {
                    dbTransEnd = false;
                    acker.discard(messageId);
                    return;
                }
            }
            // This log entry is written only after the receipt and transaction checks let the
            // message proceed to the tenant check.
            KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), String.format("message[isReceived:%s,isManual:%s] start execute", isReceived, isManual), false);
            RequestContext rc = RequestContext.get();
            // A forbidden tenant or paused service parks the thread 1 s before the deny, so
            // requeued messages do not loop without pause.
            if (isforbiddenTenantCode(rc.getTenantCode())) {
                //停服或租户被禁止消费
                LockSupport.parkNanos(1000000000);
                acker.deny(messageId);
                return;
            }
            //接收跨集群消息，直接分发到dlx
            if (DLXConfig.isSendDLX(message.getRequestContext())) {
                handleDlxMessage(message, acker, messageId);
            } else {
                doTraceAndConsume(envelope, messageId, message, acker);
                // After a consumed dlx message under the DEFAULT strategy, its record is updated
                // with status 2.
                if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
                    MessageRecord.update(2, message.getInnerId());
                }
            }
        } catch (Exception | Error t) {
            if (!acker.hasDone()) {
                // applyWait(1) gives a 100 ms pause before the requeue.
                applyWait(1);
                acker.deny(messageId);
                KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "common exception auto deny,errorMsg:" + t.getMessage(), true);
            }
            ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId=" + messageId, t);
        } finally {
            KdtxSupport.recordLog(message.getKdtxId(), message.getSeq(), "execute finished", false);
            // && binds tighter than ||, so an ack always ends the consumer record, while a discard
            // ends it only when dbTransEnd is true. For example, the discard for a missing xid
            // leaves the record open, and the discard for a duplicate receipt closes it.
            if (acker.isAcked() || acker.isDiscarded() && dbTransEnd) {
                if (isManual) {
                    KdtxSupport.compensateSuccess(message.getKdtxId(), message.getSeq());
                }
                KdtxSupport.endConsumer(dbRoute, message.getKdtxId());
            }
        }
    }

    /** 已是dlx消息则丢弃，否则标记为dlx消息后发送到dlx*/
    private void handleDlxMessage(Message message, AbstractRabbitAcker acker, String messageId) {
        if (message.isDLXMessage()) {
            ExceptionLogger.log("MQError:receive other cluster dlx message without account,auto discard,tenantId=" + message.getRequestContext().getTenantId() + ",accountId=" + message.getRequestContext().getAccountId());
            acker.discard(messageId);
        } else {
            // The flag is set before publishing, so a copy that arrives here again through
            // isSendDLX is discarded by the branch above instead of being forwarded again.
            // Settlement is left to the publisher, which receives the acker.
            message.setDLXMessage(true);
            DLXMesPubFactory.getDLXMessagePublisher().sendMessage(this.region, this.queue, message, messageId, acker);
        }
    }

    /**
     * Target type of the lambda that isTransactionSubmit passes to setAckedCallBack.
     */
    @FunctionalInterface
    public interface AckedCallBack {
        void call();
    }

    public void _handleDelivery(String consumerTag, Envelope envelope, String messageId, Message message, AbstractRabbitAcker acker) {
        // The checks run in this order: request context, tenant ban, cross-cluster dlx forwarding,
        // transaction state, and finally onMessage. Each check that fails settles the delivery
        // itself and returns.
        if (!createTraceAndRequestContext(message)) {
            acker.discard(messageId);
            ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId=" + messageId);
            noRequestContextCounter.inc();
            return;
        }
        RequestContext rc = RequestContext.get();
        if (isforbiddenTenantCode(rc.getTenantCode())) {
            //停服或租户被禁止消费
            LockSupport.parkNanos(1000000000);
            acker.deny(messageId);
            return;
        }
        if (DLXConfig.isSendDLX(message.getRequestContext())) {
            //接收跨集群消息，来自其他集群的消息，先分发到dlx
            handleDlxMessage(message, acker, messageId);
            return;
        }
        if (!isTransactionSubmit(messageId, message, acker)) {
            return;
        }
        doTraceAndConsume(envelope, messageId, message, acker);
        if (message.isDLXMessage() && DLXConfig.getDLXStrategy() == DLXStrategy.DEFAULT) {
            MessageRecord.update(2, message.getInnerId());
        }
    }

    private boolean isTransactionSubmit(String messageId, Message message, AbstractRabbitAcker acker) {
        String xid = message.getTranscationTag();
        // Without a transaction tag the message proceeds directly, as it does under autoAck, where
        // the broker has already dropped it and a deny or discard would be moot.
        if (xid == null || autoAck) {
            return true;
        }

        boolean existXid = false;
        int loop = -1;
        // The xid is looked up at most 4 times, with waits of 0, 0.1 s and 2 s between lookups
        // (applyWait with loop 0, 1, 2). A timed-out message gets a single lookup.
        int max = 3;
        //先判断下消息是否过期了
        boolean isMessageTimeout = isMessageTimeout(message);
        do {
            if (TranscationSupport.instance().isRollBack(xid)) {
                acker.discard(messageId);
                handlerMessagerTranscationRollBackCounter.inc();
                return false;
            }
            existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
            if (max == ++loop) {
                break;
            }
            if (isMessageTimeout) {
                break;
            }
            applyWait(loop);
        } while (!existXid);

        // An xid still absent after the retries is handed to a retry strategy, and consumption is
        // refused.
        if (!existXid) {
            //等待处理
            waitDeal(messageId, message, acker, xid);
            return false;
        }

        String messageRouteKey = message.getRouteKey();
        // The consumed record uses the consumer's route key when it has one, and otherwise the
        // message's route key.
        String consumeRouteKey = mc.getRouteKey();
        if (consumeRouteKey == null) {
            consumeRouteKey = messageRouteKey;
        }
        // A transaction already consumed on this route is a duplicate and is discarded.
        if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
            acker.discard(messageId);
            handlerMessagerTranscationRepeateCounter.inc();
            return false;
        }

        String _consumeRouteKey = consumeRouteKey;

        // Runs when the acker acks. It records the xid as consumed and deletes it under the
        // message's route key. Failures are only logged, so the ack still stands.
        acker.setAckedCallBack(() -> {
            try {
                //用consumer的routekey记录已消费
                TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
                //这里路由键应该跟添加时的路由键一致
                TranscationSupport.instance().deleteXid(messageRouteKey, xid);
            } catch (Exception e) {
                ExceptionLogger.log("mq TranscationSupport error of acktion" + messageId, e);
            }
        });
        return true;
    }

    private void waitDeal(String messageId, Message message, AbstractRabbitAcker acker, String xid) {
        // A retry count of -1 selects the in-place deny-and-wait strategy; any other value selects
        // republishing with rising delay.
        if (message.getRetryTimes() != -1) {
            //用阶梯间隔发送
            delayStrategy(messageId, message, acker);
        } else {
            timesStrategy(messageId, message, acker, xid);
        }
    }

    private void delayStrategy(String messageId, Message message, AbstractRabbitAcker acker) {
        int retryTimes = message.getRetryTimes();
        // After 14 republishes the message is dropped.
        if (retryTimes >= 14) {
            acker.discard(messageId);
        } else {
            // The delay level is the retry count plus 3. For example, retry 0 goes out at level 3
            // carrying count 1, and retry 13 goes out at level 16.
            int nextDelayLevel = retryTimes + 3;
            message.setRetryTimes(retryTimes + 1);
            // The message is encoded after the count is bumped, so the republished copy carries
            // the new retry count.
            byte[] bytes = MessageSerde.get().encode(message);
            MetaTime delayLevel = MetaTime.genInstanceByLevel(nextDelayLevel);
            if (delayLevel != null) {
                try {
                    RabbitMQDelayManager.publishDelayMessageConfirmModel(bytes, channel, queue, delayLevel);
                    acker.discard(messageId);
                } catch (Exception e) {
                    acker.deny(messageId);
                    ExceptionLogger.log("publishDelayMessageConfirmModel for queue " + queue + " error ", e);
                }
            }
        }
    }

    /**
     * 重试超过30次或消息已超时则丢弃，否则等待后拒绝使其重新入队
     */
    private void timesStrategy(String messageId, Message message, AbstractRabbitAcker acker, String xid) {
        // The count is keyed by xid. For example, a count of 3 parks the thread 3 s before the
        // deny, while a count above 30 or a timed-out message is discarded.
        int tryTimes = TranscationSupport.instance().tryTimes(xid);
        if (tryTimes > 30 || isMessageTimeout(message)) {
            acker.discard(messageId);
            handlerMessagerTranscationRollBackCounter.inc();
        } else {
            applyWait(tryTimes);
            acker.deny(messageId);
        }
    }

    private void doTraceAndConsume(Envelope envelope, String messageId, Message message, AbstractRabbitAcker acker) {
        // try-with-resources closes the span and the observe record even when onMessage throws.
        try (TraceSpan span = Tracer.create("MQConsumer", "onMessage", true);
             ObserveLogRecord obs = MqObserveCollector.startConsume(queue)) {
            span.addTag("messageId", messageId);
            span.addTag("resent", Boolean.toString(envelope.isRedeliver()));
            span.addTag("queue", this.queue);
            span.addTag("region", this.region);
            try {
                activeCounter.inc();
                ConsumerStats.incrementActiveCount(queue, messageId);
                // The consumer may settle the message itself through the acker. If it returns
                // without settling, the message is acked.
                mc.onMessage(message.getBody(), messageId, envelope.isRedeliver(), acker);
                if (!acker.hasDone()) {
                    acker.ack(messageId);
                }
            } catch (Exception t) {
                // An exception escaping onMessage discards an unsettled message instead of
                // requeuing it. Only Exception is caught; an Error passes through the finally and
                // on to the caller.
                if (!acker.hasDone()) {
                    //没有业务异常，直接抛到这里，也是代码有问题
                    handlerMessagerErrorCounter.inc();
                    ExceptionLogger.log("MQError:onMessage uncatched exception, auto discard, messageId=" + messageId, t);
                    acker.discard(messageId);
                } else {
                    ExceptionLogger.log("MQError:onMessage uncatched exception, messageId=" + messageId, t);
                }
            } finally {
                activeCounter.dec();
                ConsumerStats.decrementActiveCount(queue,messageId);
            }
        }
    }

    private boolean isMessageTimeout(Message message) {
        //mq.trasncation.message.waittime为消息等待超时时间，单位秒
        long timeout = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;
        return (System.currentTimeMillis() - message.getMessageTime()) > timeout;
    }

    private boolean createTraceAndRequestContext(Message message) {
        RequestContext rc = message.getRequestContext();
        if (rc == null) {
            return false;
        }
        // Each message gets a fresh trace id, applied to the thread name and the context before
        // the context is restored on this thread.
        String traceId = TraceIdUtil.createTraceIdString();
        SetThreadName.setTraceId(traceId);
        rc.setTraceId(traceId);
        RequestContextCreator.restoreForMQ(rc);
        return true;
    }


    private void applyWait(int tryTimes) {
        // Counts below 1 do not wait, a count of 1 waits 100 ms, and n ≥ 2 waits n seconds; for
        // example, 30 gives a 30 s park of the current thread.
        if (tryTimes < 1) {
            return;
        }
        if (tryTimes == 1) {
            LockSupport.parkNanos(100000000);
        } else {
            LockSupport.parkNanos(1000000000L * tryTimes);
        }
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException e) {
        super.handleShutdownSignal(consumerTag, e);
        // Connection-level shutdowns carry a different reason type and are not handled here.
        if (e.getReason() instanceof AMQImpl.Channel.Close) {
            int replyCode = ((AMQImpl.Channel.Close) e.getReason()).getReplyCode();
            // Only an abnormal channel close resubscribes. Other shutdown reasons are ignored.
            if (replyCode != AMQP.REPLY_SUCCESS) {
                // queue 还有活跃的消费端/有这个队列的消费者
                if (queueActiveThreadCount.get() > 0) {
                    ExceptionLogger.warn("rabbitConsumer not restart because of activeThread is " + queueActiveThreadCount.get() + ",need " + concurrency + "," + queue);
                    return;
                }
                try {
                    // The fresh channel replaces the field, so later ackers and delay publishes
                    // use it. Unlike start, the queue is not declared again.
                    channel = ChannelFactory.getChannel(this.region);
                    channel.basicQos(this.concurrency);
                    Map<String, Object> argumentMap = new HashMap<>();
                    argumentMap.put("kd-instanceId", Instance.getInstanceId());
                    argumentMap.put("kd-ip", NetAddressUtils.getLocalIpAddress());
                    String newConsumerTag = "kd-" + this.queue + "-"
                            + Instance.getInstanceId();
                    channel.basicConsume(this.queue, this.autoAck, newConsumerTag, false, false,
                            argumentMap, this);
                    startAt = new Date();
                    // A successful resubscription is logged with the shutdown signal as its cause.
                    ExceptionLogger.log("reCreateConsumerChannelForQueue:" + queue, e);
                } catch (Exception e1) {
                    ExceptionLogger.log("Can't init consumer for queue " + queue, e1);
                    // The thrown KDException wraps the shutdown signal, while the resubscription
                    // failure is only logged.
                    throw new KDException(e, BosErrorCode.mqException, new Object[]{"Can't init consumer for queue " + queue});
                }
            }
        }
    }

    private Message toMessage(byte[] body) {
        // Decode failures surface as exceptions, which each caller catches and turns into a
        // discard.
        return MessageSerde.get().decode(body);
    }
}
