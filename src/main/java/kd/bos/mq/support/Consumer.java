/*
 * Contract for a queue's consumer: its region, queue, acknowledgement mode, concurrency,
 * queue-length limit, business consumer, and a start and $$stop lifecycle.
 */
package kd.bos.mq.support;

import java.util.Date;

import kd.bos.mq.MessageConsumer;

/**
 * 一个队列的消费者。
 */
public interface Consumer {

    String getRegion();

    String getQueueName();

    boolean isAutoAck();

    int getConcurrency();

    void setConcurrency(int concurrency);

    int getMaxQueueLength();

    MessageConsumer getMessageConsumer();

    void start();

    void $$stop();

    boolean isStarted();

    Date getStartAt();
}
