package kd.bos.mq;

import kd.bos.mq.support.MessageCommonAcker;

/**
 * 业务消费者：接收消息体，可通过acker自行确认；返回时未确认的消息自动ack。
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageCommonAcker acker);

    /**
     * The route key under which consumption is recorded; null for a consumer without its own route key.
     */
    default String getRouteKey() {
        return null;
    }
}
