/*
 * Publishes messages to a Kafka topic through a producer supplied by the caller. Every publish
 * overload without a partition key funnels into the five-argument publish0. That method resolves
 * the topic for this region, wraps the body in a Message and handles the in-transaction cases. It
 * then sends the encoded bytes either to a delay topic through KafkaDispatchProducer or straight
 * to the resolved topic. Each send blocks until Kafka answers. The transaction hooks and close are
 * empty, and the partition-key overloads always throw.
 */
package kd.bos.mq.kafka;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.constant.SceneCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.delay.DelayControlManager;
import kd.bos.mq.delay.MetaTime;
import kd.bos.mq.observe.MqObserveCollector;
import kd.bos.mq.support.ConsumerSupport;
import kd.bos.mq.support.KdtxSupport;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.topology.TopologyTagInject;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaPublisher extends PublisherSupport {

    private static Log logger = LogFactory.getLog(KafkaPublisher.class);
    private static final String KAFKA_TRACE_NAME = "KafkaPublisher";

    /**
     * Supplied through the constructor and never closed by this class.
     */
    private KafkaProducer<String, byte[]> producer;
    private String queueName;
    private String region;
    private String vhost;

    public KafkaPublisher(KafkaProducer<String, byte[]> producer, String queueName, String region, String vhost) {
        super(false);
        this.producer = producer;
        this.queueName = queueName;
        this.region = region;
        this.vhost = vhost;
    }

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
     * are null, publish0 throws.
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

    private void publish0(Object message, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
        // -1 is the no-delay value passed on to DelayControlManager.installDelayInfo.
        publish0(message, consumeSynchronizeTag, indbtrans, routeKey, -1);
    }

    private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey, int seconds) {
        Limiter.checkAndRecord(SceneCode.MQ.getCode());

        // This check sits outside the try, so its KDException reaches the caller without being
        // logged or rewrapped.
        if (!PublisherSupport.isCanPublishMessage(queueName)) {
            throw new KDException(BosErrorCode.kafkaException, new Object[]
                    {"The current node has been discarded due to grayscale completion,queue name is " + queueName });
        }

        try (TraceSpan span = Tracer.create(KAFKA_TRACE_NAME, "publish0", true);) {
            try (ObserveLogRecord obs = MqObserveCollector.startSend(queueName)) {
                span.addTag("queueName", queueName);

                // The producer's bootstrap servers are attached to the span as a Kafka mq
                // component for trace topology.
                TopologyTagInject.setCompentTag(span.getInnerSpan(), ProducerFactory.getBootstrap(producer), "Kafka",
                        "mq");

                // The topic is resolved in three steps. The queue name is standardized and stored
                // back in the field, then mapped to its cross-node gray publish name, and finally
                // joined with the vhost of the Kafka server configured for this region.
                queueName = PublisherSupport.getStandardQueue(queueName);
                String publishQueueName = ConsumerSupport.getAcrossNodePublishQueueNameGray(queueName);
                String topic = getTopicName(publishQueueName);
                Message message = toMessage(body);
                message.setConsumeSynchronizeTag(consumeSynchronizeTag);
                DelayControlManager.installDelayInfo(message, seconds);
                if (indbtrans) {
                    if (routeKey == null) {
                        throw new KDException(BosErrorCode.sQLConnection, new Object[] {"routKey can not be null"});
                    }

                    // With distributed transactions enabled, the message is registered under the
                    // route key and resolved topic, and nothing is sent now.
                    if (KdtxSupport.isDtxEnable()) {
                        startDTXAndRegistry(message, routeKey, region, topic);
                        return;
                    }

                    // The retry count is changed after recordMqTrans receives the message but
                    // before encoding, so the sent bytes carry -1.
                    recordMqTrans(routeKey, message);
                    // 设置消息重试次数为-1
                    message.setRetryTimes(-1);
                }

                // 正常消息处理
                byte[] bytes = MessageSerde.get().encode(message);
                // The observed size and the payload check both measure the encoded bytes, checked
                // against the resolved topic.
                obs.setDataCount(bytes.length);
                checkPayload(bytes, topic);

                ProducerRecord<String, byte[]> record;
                // A positive start delivery time sends the message to a delay topic named from the
                // MetaTime that selectMaxMetaTime returns for the delay. The headers keep the real
                // topic and the delivery time, encoded by ClassCastUtil.longToBytes, so the
                // message can later be routed on. This path uses KafkaDispatchProducer rather than
                // the supplied producer.
                if (message.getStartDeliverTime() > 0) {
                    MetaTime metaTime = DelayControlManager.selectMaxMetaTime(seconds);
                    String delayTopicName = KafkaDelayManager.getDelayTopicName(metaTime.getName());
                    record = new ProducerRecord<>(delayTopicName, bytes);
                    // 将真实的topic往header里扔
                    record.headers().add("targetTopic", topic.getBytes());
                    record.headers().add("startDeliverTime",
                            ClassCastUtil.longToBytes(message.getStartDeliverTime()));
                    // get() blocks until the send succeeds or fails, so a failed send surfaces in
                    // the catch below.
                    KafkaDispatchProducer.send(record).get();
                } else {
                    record = new ProducerRecord<>(topic, bytes);
                    this.producer.send(record).get();
                }
            }
        } catch (Exception e) {
            // Every failure inside the spans is logged and rethrown as a kafkaException
            // KDException with the cause's message appended. This includes the null route key
            // KDException.
            logger.error(e);
            throw new KDException(e, BosErrorCode.kafkaException, "can't send,the reason is " + e.getMessage());
        }
    }

    @Override
    public void $$publishConfirm(byte[] message) {
        try {
            // The queueName field is used directly as the topic, which is the standardized name
            // once publish0 has run. Topic mapping, delay handling and the payload check are all
            // skipped, and the call blocks on get like publish0.
            ProducerRecord<String, byte[]> record = new ProducerRecord<String, byte[]>(queueName, message);
            producer.send(record).get();
        } catch (Exception e) {
            logger.error("$$publishConfirm error", e);
            throw new KDException(e, BosErrorCode.kafkaException, "can't publish");
        }
    }

    private String getTopicName(String publishQueueName) {

        // The region selects a server key, the key selects the KafkaInfo, and its vhost is
        // combined with the publish queue name by ProducerFactory.
        String serverKey = ProducerFactory.getRegionServerKey(region);

        KafkaInfo kafkaInfo = KafkamqFactory.getKafkaInfo(serverKey);
        return ProducerFactory.getTopicAndGroupName(kafkaInfo.getVhost(), publishQueueName);
    }

    /**
     * Nothing is released here; the producer stays open for whoever supplied it.
     */
    @Override
    public void close() {
    }

    private Message toMessage(Object body) {

        Message message = new Message();
        message.setBody(body);
        RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        // The inner ID is a random long, and unlike the JMS publisher no message time is set here.
        message.setInnerId(RandomUtils.nextLong());
        return message;
    }

    /**
     * Partition keys are not supported, so all three partition-key overloads throw.
     */
    @Override
    public void publish(Object message, String partitionKey) {
        throw new KDException(BosErrorCode.kafkaException, new Object[] {"SimplePublisher can't publish message with partitionKey directly!"});
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        throw new KDException(BosErrorCode.kafkaException, new Object[] {"SimplePublisher can't publishInDbTranscation with partitionKey directly !"});
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        throw new KDException(BosErrorCode.kafkaException, new Object[] {"SimplePublisher can't publishDelay message with partitionKey directly!"});
    }
}
