/*
 * Acknowledges a pigeon message by changing its stored row, found by row id in the given store
 * configuration. A later scan for READY rows then decides whether the message is delivered again.
 */
package kd.bos.mq.pigeon;

import kd.bos.mq.support.MessageCommonAcker;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;

/**
 * 在存储的消息行上确认：ack置为完成，deny置回待消费并累加重消费次数，discard删除。
 */
public class PigeonAcker extends MessageCommonAcker {
    private final IStoreDbConfig storeDbConfig;
    private final long id;
    private final int reConsumeTime;

    public PigeonAcker(IStoreDbConfig storeDbConfig, String messageTable, long id, String messageId, int reConsumeTime) {
        this.storeDbConfig = storeDbConfig;
        this.id = id;
        this.reConsumeTime = reConsumeTime;
    }

    @Override
    protected void doAck(String messageId) {
        // The re-consume count stays as it was received.
        QueueMessageEntityHelper.updateStatus(storeDbConfig, id, MessageStatus.DONE.getDesc(), reConsumeTime);
    }

    @Override
    protected void doDeny(String messageId) {
        // A row received with count 2 goes back to READY with count 3.
        QueueMessageEntityHelper.updateStatus(storeDbConfig, id, MessageStatus.READY.getDesc(), reConsumeTime + 1);
    }

    @Override
    protected void doDiscard(String messageId) {
        // Once the row is deleted, no later scan sees it.
        QueueMessageEntityHelper.delete(storeDbConfig, id);
    }
}
