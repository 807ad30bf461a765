// Stand-in for the platform's pigeon todo row: a message for a queue that has no route yet.
package kd.bos.pigeon.core.store.db.entity;

public class QueueTodoMessageEntity extends QueueMessageEntity {
}
