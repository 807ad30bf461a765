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
        settle(messageId, 0);
    }

    @Override
    protected void doDeny(String messageId) {
        settle(messageId, 1);
    }

    @Override
    protected void doDiscard(String messageId) {
        settle(messageId, 2);
    }

    private void settle(String messageId, int how) {
        if (autoAck) {
            return;
        }
        long tag = Long.parseLong(messageId);
        try {
            if (how == 0) {
                channel.basicAck(tag, false);
            } else {
                channel.basicNack(tag, false, how == 1);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, "can't settle message " + messageId);
        }
    }
}
