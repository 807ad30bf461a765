// Stand-in for the platform's pigeon message table, kept in memory.
package kd.bos.pigeon.core.store.db.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;

/**
 * Keeps message rows in one static map sorted by id and shared by every caller; the config
 * argument is ignored, so every store sees the same rows.
 */
public class QueueMessageEntityHelper {
    private static final Map<Long, QueueMessageEntity> ROWS = new ConcurrentSkipListMap<>();

    public static void insert(IStoreDbConfig config, QueueMessageEntity entity) {
        ROWS.put(entity.getId(), entity);
    }

    public static QueueMessageEntity query(IStoreDbConfig config, long id) {
        return ROWS.get(id);
    }

    public static void updateStatus(IStoreDbConfig config, long id, String status, int reConsumeTime) {
        ROWS.computeIfPresent(id, (k, e) -> e.setStatus(status).setReConsumeTime(reConsumeTime));
    }

    public static void delete(IStoreDbConfig config, long id) {
        ROWS.remove(id);
    }

    /** The queue's rows in id order, as the pigeon dispatcher reads them. */
    public static List<QueueMessageEntity> queryByQueue(IStoreDbConfig config, String queueName) {
        List<QueueMessageEntity> rows = new ArrayList<>();
        for (QueueMessageEntity e : ROWS.values()) {
            if (e.getQueueName().equals(queueName)) {
                rows.add(e);
            }
        }
        return rows;
    }
}
