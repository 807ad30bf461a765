/*
 * Stores MQ messages as rows in a region-selected database instead of handing them to a broker.
 * Every publish variant funnels into publish0, which applies the MQ limiter and gray-node check,
 * opens a trace span and an ObserveLog send record, builds and encodes a Message, then inserts it
 * in its own transaction through dbInsert. Transactional variants either register the message with
 * the distributed transaction and stop, or record the route before inserting. A static counter,
 * bumped per insert and drained by a gauge, is shared by all instances. The queueName field is
 * replaced by its standardized form on the first publish.
 */
package kd.bos.mq.pigeon;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.timeout.TimeoutHandle;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.id.ID;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.SceneCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Gauger;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.observe.MqObserveCollector;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.QueueManager;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;

public class PigeonPublisher extends PublisherSupport{
    private static final Log LOGGER = LogFactory.getLog(PigeonPublisher.class);

    /**
     * Incremented once per successful insert in dbInsert and reset to zero whenever the gauge
     * reads it, so each reading is the number of inserts since the previous one: five inserts
     * between reads report 5, and the next read reports 0 if nothing was inserted.
     */
    private static final AtomicInteger publishMessageSize = new AtomicInteger(0);
    private static final String PIGEON_TRACE_NAME = "PigeonPublisher";

    private String region;
    private String queueName;
    private String vhost;

    static {
        // Registered once, when the class is loaded, so all instances feed the same gauge.
        MetricSystem.gauge("kd.metrics.mq.pigeon.publish.message.size",()->{
            Gauger<Integer> metricsObj = new Gauger<Integer>();
            metricsObj.setValueSupplier(()->{
                return publishMessageSize.getAndSet(0);
            });
            return metricsObj;
        });
    }

    /**
     * @param vhost 当前信息所在的vhost
     * @param queueName 当前信息通道
     * @param region region信息，用于选择存储库配置
     */
    public PigeonPublisher(String vhost, String region, String queueName) {
        super(false);
        this.vhost = vhost;
        this.region = region;
        this.queueName = queueName;
    }

    /**
     * The three transaction hooks do nothing; in-transaction publishing is handled by the
     * publishInDbTranscation paths and the new transaction opened around each insert.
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
    public void publish(final byte[] message) {
        publish0(message);
    }

    @Override
    public void publish(String message){
        publish0(message);
    }

    @Override
    public void publish(Object message){
        publish0(message);
    }


    @Override
    public void publishInDbTranscation(Object message) {
        publishInDbTranscation(null, message);
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message) {
        // A delay of -1 means no delay, the same value publish0 receives from the non-delayed
        // overloads.
        publishDelayInDbTranscation(routKey, message, -1);
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        publishDelayInDbTranscation(null, message, seconds);
    }

    private void publishDelayInDbTranscation(String routKey, Object message, int seconds) {

        // 如果当前线程数据库有有写路由，优先使用
        String writtenRouteKey = TX.getWrittenRouteKey();
        // The route key already written on the current thread's transaction wins over the
        // argument; if both are null, publish0 rejects the call.
        this.publish0(message, true, writtenRouteKey == null ? routKey : writtenRouteKey, seconds);
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        publish0(message, false, null, seconds);
    }

    private void publish0(Object message) {
        this.publish0(message, false, null, -1);
    }


    /**
     *
     * @param body 消息体
     * @param indbtrans 是否在数据库事务内发送
     * @param routeKey 库路由key
     * @param seconds 延迟秒数，-1 表示不延迟
     */
    private void publish0(Object body, boolean indbtrans, String routeKey, int seconds) {
        Limiter.checkAndRecord(SceneCode.MQ.getCode());
        // This check sits before the try block, so its exception reaches the caller as is rather
        // than being rewrapped as "can't publish".
        if (!isCanPublishMessage(queueName)) {
            throw new KDException(BosErrorCode.mqException,
                    new Object[] { "The current node has been discarded due to grayscale completion,queue name is " + queueName });
        }
        // The previous timeout marker is saved so the finally block can restore it after the
        // marker is forced to true during the publish, even when publishing fails.
        TimeoutHandle timeoutHandle = TimeoutHandleFactory.get();
        boolean oldTimeoutMarker = false;
        if (timeoutHandle != null) {
            oldTimeoutMarker = timeoutHandle.getTimeoutMarker();
        }
        try {
            try(TraceSpan span = Tracer.create(PIGEON_TRACE_NAME, "publish0", true)) {
                // 记录ObserveLog采集数据
                try(ObserveLogRecord obs = MqObserveCollector.startSend(queueName)) {
                    span.addTag("queueName", queueName);
                    TopologyTagInject.setCompentTag(span.getInnerSpan(), "", "Pigeon", "mq");
                    if (timeoutHandle != null) {
                        timeoutHandle.doTimeoutMarker(true);
                    }
                    // Overwrites the field, so later calls and $$publishConfirm use the
                    // standardized name; the span tag and ObserveLog label above still carry the
                    // name as it was before this line on the first call.
                    queueName = PublisherSupport.getStandardQueue(queueName);
                    // The name actually stored and payload-checked can differ from queueName; it
                    // is the one dbInsert receives.
                    String publishQueueName = ConsumerSupport.getAcrossNodePublishQueueNameGray(queueName);
                    long messageId = ID.genLongId();
                    Message message = this.toMessage(body, messageId);
                    // A delay of -1 leaves the start deliver time unset, which the check before
                    // the schedule-time calculation relies on to keep the current time.
                    DelayControlManager.installDelayInfo(message, seconds);
                    if (indbtrans) {
                        // 检验routeKey，若为null则抛错
                        if (routeKey == null) {
                            // Thrown inside the try, so the catch block wraps it again as an
                            // mqException with "can't publish".
                            throw new KDException(BosErrorCode.sQLConnection, new Object[] { "routKey can not be null" });
                        }
                        // 开启分布式事务时登记消息
                        if (KdtxSupport.isDtxEnable()) {
                            // Returning here still closes the ObserveLog record and span and
                            // restores the timeout marker, but nothing is inserted by this
                            // publisher.
                            startDTXAndRegistry(message, routeKey, region, publishQueueName);
                            // 提前return, 不用真的发消息
                            return;
                        }
                        // 事务内 在没开启分布式事务时，仅处理路由问题
                        recordMqTrans(routeKey, message);
                    }

                    byte[] bytes = MessageSerde.get().encode(message);
                    // The data count is the encoded size in bytes, not a message count.
                    obs.setDataCount(bytes.length);
                    checkPayload(bytes, publishQueueName);
                    Date schTime = new Date();
                    if(message.getStartDeliverTime() > 0){
                        schTime = this.changeDelayToSchTime(seconds);
                    }
                    // requiresNew makes the insert commit independently of any transaction the
                    // caller holds.
                    try (TXHandle h = TX.requiresNew("PIGEON_INSERT_MESSAGE")) {
                        this.dbInsert(publishQueueName, bytes, schTime);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("publish0 error", e);
            throw new KDException(e, BosErrorCode.mqException, new Object[] { "can't publish" });
        } finally {
            if (timeoutHandle != null) {
                timeoutHandle.doTimeoutMarker(oldTimeoutMarker);
            }
        }
    }

    /**
     * Converts a delay into an absolute schedule time: -1 gives now; any other value, including
     * other negatives, is added in seconds, so 90 at 10:00:00 gives 10:01:30.
     */
    Date changeDelayToSchTime(int seconds) {
        Date date;
        if(seconds == -1){
            date = new Date();
        }else{
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, seconds);
            date = calendar.getTime();
        }
        return date;
    }

    void dbInsert(String publishQueueName, byte[] bodyBytes, Date schTime) {
        IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByRegion(region);
        Set<String> notRoutingQueueNameSet = PigeonQueueManager.getNoRouteQueueNameSet();
        if(!notRoutingQueueNameSet.contains(publishQueueName)){
            QueueMessageEntity queueMessageEntity = new QueueMessageEntity();
            Date date = new Date();
            queueMessageEntity.setId(ID.genLongId());
            queueMessageEntity.setVhost(vhost)
                    .setQueueName(publishQueueName)
                    .setRegion(region)
                    .setAppId(QueueManager.getQueueDefWithRealQueueName(region, publishQueueName).getAppid())
                    .setMsgData(bodyBytes)
                    .setStatus(MessageStatus.READY.getDesc())
                    .setCreateTime(date)
                    .setSchTime(schTime);
            QueueMessageEntityHelper.insert(storeDbConfig, queueMessageEntity);
        }else{
            QueueTodoMessageEntity queueTodoMessageEntity = new QueueTodoMessageEntity();
            Date date = new Date();
            queueTodoMessageEntity.setId(ID.genLongId());
            queueTodoMessageEntity.setVhost(vhost)
                    .setQueueName(publishQueueName)
                    .setRegion(region)
                    .setAppId(QueueManager.getQueueDefWithRealQueueName(region, publishQueueName).getAppid())
                    .setMsgData(bodyBytes)
                    .setStatus(MessageStatus.READY.getDesc())
                    .setCreateTime(date)
                    .setSchTime(schTime);
            QueueTodoMessageEntityHelper.insert(storeDbConfig, queueTodoMessageEntity);
        }
        // 记录入库的消息数量，便于监控
        publishMessageSize.incrementAndGet();
    }

    /**
     * Inserts already-encoded bytes straight into this.queueName with the current time as schedule
     * time, skipping the limiter, gray check, gray queue name, trace span and ObserveLog record
     * used by publish0.
     */
    @Override
    public void $$publishConfirm(byte[] bytes) {
        try {
            dbInsert(this.queueName, bytes, new Date());
        } catch (Exception e) {
            LOGGER.error("$$publishConfirm error", e);
            throw new KDException(e, BosErrorCode.mqException, new Object[] { "can't publish"});
        }
    }

    /**
     * 构造待发送的消息
     * @param body 消息体
     * @param messageId 消息内部id
     * @return 消息
     */
    private Message toMessage(Object body, long messageId) {
        Message message = new Message();
        message.setBody(body);
        // 直接设置消息时间
        message.setMessageTime();

        message.setInnerId(messageId);

        RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        return message;
    }

    /**
     * Nothing is held between calls, so closing releases nothing.
     */
    @Override
    public void close() {

    }

    /**
     * Every partition-key variant throws, so callers must use the overloads without a partition
     * key.
     */
    @Override
    public void publish(Object message, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[] {"SimplePublisher can't publish message with partitionKey directly!"});
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[] {"SimplePublisher can't publishInDbTranscation  with partitionKey directly!"});
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[] {"SimplePublisher can't publishDelay message with appId directly!"});
    }
}
