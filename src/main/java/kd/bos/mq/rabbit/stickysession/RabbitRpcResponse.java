/*
 * Carries back to the caller the acker that the target machine's consumer was handed.
 */
package kd.bos.mq.rabbit.stickysession;

/**
 * 目标机器对消息所做的决定。
 */
public class RabbitRpcResponse {
    private RabbitRpcAcker rabbitRpcAcker;

    public RabbitRpcAcker getRabbitRpcAcker() {
        return rabbitRpcAcker;
    }

    public void setRabbitRpcAcker(RabbitRpcAcker rabbitRpcAcker) {
        this.rabbitRpcAcker = rabbitRpcAcker;
    }
}
