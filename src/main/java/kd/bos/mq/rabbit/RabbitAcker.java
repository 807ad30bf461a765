/*
 * Turns the message id back into the delivery tag and acts only on that one delivery. It must run
 * on the channel that received the delivery, since delivery tags belong to a channel.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 在接收消息的通道上确认：ack、nack后重新入队、nack丢弃；自动确认时不做任何操作。
 */
public class RabbitAcker extends AbstractRabbitAcker {
    private final Channel channel;
    private final boolean autoAck;

    public RabbitAcker(Channel channel, boolean autoAck) {
        this.channel = channel;
        this.autoAck = autoAck;
    }

    @Override
    protected void doAck(String messageId) {
        // Under auto acknowledgement the broker has already settled the delivery, and acking it
        // again would be a channel error.
        if (!autoAck) {
            try {
                // Id 42 acks tag 42 alone; a non-numeric id throws NumberFormatException.
                channel.basicAck(Long.parseLong(messageId), false);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.mqException, "can't ack message " + messageId);
            }
        }
    }

    @Override
    protected void doDeny(String messageId) {
        nack(messageId, true);
    }

    @Override
    protected void doDiscard(String messageId) {
        nack(messageId, false);
    }

    private void nack(String messageId, boolean requeue) {
        if (!autoAck) {
            try {
                // Deny passes requeue true, while discard passes false.
                channel.basicNack(Long.parseLong(messageId), false, requeue);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.mqException, "can't nack message " + messageId);
            }
        }
    }
}
