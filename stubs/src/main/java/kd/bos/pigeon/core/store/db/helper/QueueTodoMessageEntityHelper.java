// Stand-in for the platform's pigeon todo table, kept in memory.
package kd.bos.pigeon.core.store.db.helper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;

public class QueueTodoMessageEntityHelper {
    private static final List<QueueTodoMessageEntity> ROWS = new CopyOnWriteArrayList<>();

    public static void insert(IStoreDbConfig config, QueueTodoMessageEntity entity) {
        ROWS.add(entity);
    }

    /** The todo rows, as the pigeon dispatcher reads them. */
    public static List<QueueTodoMessageEntity> query(IStoreDbConfig config) {
        return ROWS;
    }
}
