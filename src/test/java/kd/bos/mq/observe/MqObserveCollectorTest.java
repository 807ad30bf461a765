/*
 * Checks the operation names and labels of the observe records started for sending and consuming.
 * A null queue name must become an empty label, and consume records must add a bizOpNumber made of
 * a fixed prefix plus the queue name.
 */
package kd.bos.mq.observe;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.observe.ObserveLogRecord;

class MqObserveCollectorTest {

    @Test
    void recordsSendAndConsumeWithQueueLabels() {
        try (ObserveLogRecord send = MqObserveCollector.startSend("order");
                ObserveLogRecord unnamed = MqObserveCollector.startSend(null);
                ObserveLogRecord consume = MqObserveCollector.startConsume("order")) {
            assertEquals("bos_corelib_mq_send", send.getOperation());
            assertEquals(Map.of("queueName", "order"), send.getLabels());
            assertEquals(Map.of("queueName", ""), unnamed.getLabels());
            assertEquals("b4b_mq_consumer", consume.getOperation());
            assertEquals(Map.of("bizOpNumber", "b4b_mq_consumer_order", "queueName", "order"), consume.getLabels());
        }
    }
}
