/*
 * Keeps dead-letter records in one static map keyed by the message's innerId. A second record with
 * the same innerId replaces the first, and update ignores ids that were never kept.
 */
package kd.bos.mq.dlx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.support.Message;

/**
 * 死信消息记录及其状态（0 已接收，2 已消费）。
 */
public class MessageRecord {
    private static final Map<Long, MessageRecord> records = new ConcurrentHashMap<>();

    private final String region;
    private final String queue;
    private final Message message;
    /**
     * Volatile, so a state set by update is seen by other threads; it starts at 0.
     */
    private volatile int state;

    MessageRecord(String region, String queue, Message message) {
        this.region = region;
        this.queue = queue;
        this.message = message;
    }

    static void keep(MessageRecord record) {
        records.put(record.message.getInnerId(), record);
    }

    public static void update(int state, long innerId) {
        MessageRecord record = records.get(innerId);
        if (record != null) {
            record.state = state;
        }
    }
}
