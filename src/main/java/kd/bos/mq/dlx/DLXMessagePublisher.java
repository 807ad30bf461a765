/*
 * The record is kept before the ack, so if keeping it throws, the original message is not acked.
 */
package kd.bos.mq.dlx;

import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageCommonAcker;

/**
 * 死信发送：记录消息并确认原消息。
 */
public class DLXMessagePublisher {

    public void sendMessage(String region, String queue, Message message, String messageId, MessageCommonAcker acker) {
        MessageRecord.keep(new MessageRecord(region, queue, message));
        acker.ack(messageId);
    }
}
