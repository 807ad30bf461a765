package kd.bos.mq.support;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

/**
 * 发送端公共部分：发送接口、灰度与消息大小检查、事务消息登记。
 */
public abstract class PublisherSupport {

    /** Default limit of an encoded message, 4 MB. */
    private static final int DEFAULT_MAX_PAYLOAD = 4 * 1024 * 1024;

    protected PublisherSupport(boolean transactional) {
    }

    protected abstract void _beginTrans();

    protected abstract void _commitTrans();

    protected abstract void _rollbackTrans();

    public abstract void publish(byte[] message);

    public abstract void publish(String message);

    public abstract void publish(Object message);

    public abstract void publish(Object message, String partitionKey);

    public abstract void publishInDbTranscation(Object message);

    public abstract void publishInDbTranscation(String routKey, Object message);

    public abstract void publishInDbTranscation(String routKey, Object message, String partitionKey);

    public abstract void publishDelayInDbTranscation(Object message, int seconds);

    public abstract void publishDelay(Object message, int seconds);

    public abstract void publishDelay(Object message, int seconds, String partitionKey);

    public abstract void $$publishConfirm(byte[] message);

    public abstract void close();

    /** False once this node is discarded after a grayscale release (setting mq.grayscale.discarded). */
    public static boolean isCanPublishMessage(String queue) {
        return !Boolean.getBoolean("mq.grayscale.discarded");
    }

    public static String getStandardQueue(String queue) {
        return queue == null ? null : queue.trim();
    }

    protected void checkPayload(byte[] bytes, String queue) {
        int max = Integer.getInteger("mq.message.maxsize", DEFAULT_MAX_PAYLOAD);
        if (bytes.length > max) {
            throw new KDException(BosErrorCode.mqException,
                    "message of " + bytes.length + " bytes is larger than " + max + " for queue " + queue);
        }
    }

    /**
     * Tags the message with a new xid and its route key. The xid exists for consumers once the caller's
     * transaction commits, and is marked rolled back if it rolls back.
     */
    protected void recordMqTrans(String routeKey, Message message) {
        String xid = String.valueOf(ID.genLongId());
        message.setTranscationTag(xid);
        message.setRouteKey(routeKey);
        TX.afterCompletion(committed -> {
            if (committed) {
                TranscationSupport.instance().insertXid(routeKey, xid);
            } else {
                TranscationSupport.instance().rollBack(xid);
            }
        });
    }

    /**
     * Makes the message a kdtx message of its own (seq 1) and sends it through this publisher when the
     * caller's transaction commits; nothing is sent on rollback.
     */
    protected void startDTXAndRegistry(Message message, String routeKey, String region, String queue) {
        message.setKdtxId(String.valueOf(ID.genLongId()));
        message.setSeq(1);
        message.setRouteKey(routeKey);
        byte[] bytes = MessageSerde.get().encode(message);
        checkPayload(bytes, queue);
        TX.afterCompletion(committed -> {
            if (committed) {
                $$publishConfirm(bytes);
            }
        });
    }
}
