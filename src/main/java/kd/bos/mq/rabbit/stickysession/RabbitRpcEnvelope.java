/*
 * Copies an envelope's delivery tag, redeliver flag, exchange and routing key into a new instance
 * of this subtype.
 */
package kd.bos.mq.rabbit.stickysession;

import com.rabbitmq.client.Envelope;

/**
 * 随rpc请求传给目标机器的投递信息。
 */
public class RabbitRpcEnvelope extends Envelope {

    public RabbitRpcEnvelope(long deliveryTag, boolean redeliver, String exchange, String routingKey) {
        super(deliveryTag, redeliver, exchange, routingKey);
    }

    public static RabbitRpcEnvelope copy(Envelope envelope) {
        return new RabbitRpcEnvelope(envelope.getDeliveryTag(), envelope.isRedeliver(), envelope.getExchange(),
                envelope.getRoutingKey());
    }
}
