/*
 * Mutable holder of one message for the target machine: its queue name, consumer tag, envelope
 * copy and body bytes, each stored as given.
 */
package kd.bos.mq.rabbit.stickysession;

/**
 * 交给目标机器消费的一条消息。
 */
public class RabbitRpcRequest {
    /**
     * Must be a key of QueueManager.getConsumers() whose consumer is a RabbitConsumer, because
     * RabbitRpcService looks it up and casts it.
     */
    private String queueRealName;
    private String consumerTag;
    private RabbitRpcEnvelope rabbitRpcEnvelope;
    private byte[] body;

    public String getQueueRealName() {
        return queueRealName;
    }

    public void setQueueRealName(String queueRealName) {
        this.queueRealName = queueRealName;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public RabbitRpcEnvelope getRabbitRpcEnvelope() {
        return rabbitRpcEnvelope;
    }

    public void setRabbitRpcEnvelope(RabbitRpcEnvelope rabbitRpcEnvelope) {
        this.rabbitRpcEnvelope = rabbitRpcEnvelope;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
