/*
 * Registers a pigeon consumer for one queue and publishes two messages to that queue. It then
 * scans the queue's stored rows and hands each due row to
 * PigeonConsumerManager.innerHandleDelivery as a general-table message. The consumer is started
 * before delivery so that its concurrency is registered. At the end, $$stop removes that
 * registration.
 */
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.pigeon.PigeonConsumer;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonPublisher;
import kd.bos.mq.support.QueueManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;

/**
 * Publishes two messages to a pigeon queue and consumes them, playing the platform's pigeon dispatcher.
 */
public class Example {

    public static void main(String[] args) {
        String queue = "kd.example.orders";
        RequestContext.get().setTenantId("demo");

        MessageConsumer printer = (body, messageId, resend, acker) -> System.out.println("consumed: " + body);
        PigeonConsumer consumer = new PigeonConsumer("default", queue, 2, printer);
        QueueManager.getConsumers().put(queue, consumer);
        consumer.start();

        PigeonPublisher publisher = new PigeonPublisher("kd", "default", queue);
        publisher.publish("order 1001 created");
        publisher.publish("order 1002 created");

        for (QueueMessageEntity row : QueueMessageEntityHelper.queryByQueue(StoreDbConfigFactory.getDbConfigByBizType("mq"), queue)) {
            // Only rows still READY whose schedule time is now or earlier are delivered. A row
            // scheduled later, such as a delayed one, is skipped in this single pass.
            if (MessageStatus.READY.getDesc().equals(row.getStatus()) && !row.getSchTime().after(new Date())) {
                PigeonConsumerManager.innerHandleDelivery("mq", queue,
                        new PigeonMessageDTO(row.getId(), MessageTable.GENERAL.getDesc()));
            }
        }
        consumer.$$stop();
    }
}
