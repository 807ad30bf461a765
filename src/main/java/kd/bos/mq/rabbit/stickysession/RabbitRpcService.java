/*
 * Hands a request to the local consumer registered under its queue name and gives it a new
 * RabbitRpcAcker. It returns that acker in the response.
 */
package kd.bos.mq.rabbit.stickysession;

import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.mq.support.QueueManager;

/**
 * 目标机器的rpc服务：由本机该队列的消费者消费消息，并返回所做的决定。
 */
public class RabbitRpcService {

    public RabbitRpcResponse consume(RabbitRpcRequest request) {
        // The call fails when the queue has no consumer here, or when its consumer is of another
        // type.
        RabbitConsumer consumer = (RabbitConsumer) QueueManager.getConsumers().get(request.getQueueRealName());
        RabbitRpcAcker acker = new RabbitRpcAcker();
        consumer.remoteRpcPoolHandleDelivery(acker, request.getConsumerTag(), request.getRabbitRpcEnvelope(), null,
                request.getBody());
        RabbitRpcResponse response = new RabbitRpcResponse();
        response.setRabbitRpcAcker(acker);
        return response;
    }
}
