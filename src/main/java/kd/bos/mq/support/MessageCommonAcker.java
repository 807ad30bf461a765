/*
 * Records one decision for each message handling, ack, deny or discard, by running the subclass's
 * transport step and then storing the outcome in a volatile state that the query methods read.
 * Only ack runs the optional callback.
 */
package kd.bos.mq.support;

import kd.bos.mq.rabbit.RabbitConsumer;

/**
 * 消息确认：ack、deny（重新投递）或discard（丢弃），并记住所做的决定；子类完成各传输方式的部分。
 */
public abstract class MessageCommonAcker {
    private enum State { NONE, ACKED, DENIED, DISCARDED }

    /**
     * This is set only after the transport step returns, so a step that throws leaves the earlier
     * state in place. A later call overwrites it.
     */
    private volatile State state = State.NONE;
    private RabbitConsumer.AckedCallBack ackedCallBack;

    protected abstract void doAck(String messageId);

    protected abstract void doDeny(String messageId);

    protected abstract void doDiscard(String messageId);

    public void ack(String messageId) {
        doAck(messageId);
        state = State.ACKED;
        if (ackedCallBack != null) {
            ackedCallBack.call();
        }
    }

    public void deny(String messageId) {
        doDeny(messageId);
        state = State.DENIED;
    }

    public void discard(String messageId) {
        doDiscard(messageId);
        state = State.DISCARDED;
    }

    public boolean hasDone() {
        return state != State.NONE;
    }

    public boolean isAcked() {
        return state == State.ACKED;
    }

    public boolean isDenied() {
        return state == State.DENIED;
    }

    public boolean isDiscarded() {
        return state == State.DISCARDED;
    }

    public void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallBack) {
        this.ackedCallBack = ackedCallBack;
    }
}
