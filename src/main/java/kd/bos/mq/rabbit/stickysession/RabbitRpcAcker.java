/*
 * All three hooks are empty, so acking through this acker sends nothing on any channel.
 */
package kd.bos.mq.rabbit.stickysession;

import kd.bos.mq.rabbit.AbstractRabbitAcker;

/**
 * 目标机器上的确认：只记录决定，由源端机器在自己的通道上执行。
 */
public class RabbitRpcAcker extends AbstractRabbitAcker {

    @Override
    protected void doAck(String messageId) {
    }

    @Override
    protected void doDeny(String messageId) {
    }

    @Override
    protected void doDiscard(String messageId) {
    }
}
