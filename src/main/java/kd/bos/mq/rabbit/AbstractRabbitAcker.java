package kd.bos.mq.rabbit;

import kd.bos.mq.support.MessageCommonAcker;

/**
 * RabbitMQ消息的确认，messageId为投递标签。
 */
public abstract class AbstractRabbitAcker extends MessageCommonAcker {
}
