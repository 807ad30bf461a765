/*
 * Holds a queue's settings and business consumer, but does not fetch messages itself. start
 * registers the current concurrency with PigeonConsumerManager under the queue name and marks the
 * consumer started; $$stop clears that flag and removes the registration. It reports manual
 * acknowledgement and returns 0 as its maximum queue length.
 */
package kd.bos.mq.pigeon;

import java.util.Date;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.Consumer;

/**
 * pigeon队列的消费者：启动时登记队列的并发数，停止时移除；消息由PigeonConsumerManager投递。
 */
public class PigeonConsumer implements Consumer {
    private final String region;
    private final String queue;
    /**
     * A change made through setConcurrency after start reaches PigeonConsumerManager only when
     * start runs again.
     */
    private int concurrency;
    private final MessageConsumer messageConsumer;
    private volatile boolean started;
    /**
     * Null until the first start; $$stop leaves it unchanged.
     */
    private Date startAt;

    public PigeonConsumer(String region, String queue, int concurrency, MessageConsumer messageConsumer) {
        this.region = region;
        this.queue = queue;
        this.concurrency = concurrency;
        this.messageConsumer = messageConsumer;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getQueueName() {
        return queue;
    }

    @Override
    public boolean isAutoAck() {
        return false;
    }

    @Override
    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    @Override
    public int getMaxQueueLength() {
        return 0;
    }

    @Override
    public MessageConsumer getMessageConsumer() {
        return messageConsumer;
    }

    @Override
    public void start() {
        PigeonConsumerManager.registConcurrency(queue, concurrency);
        started = true;
        startAt = new Date();
    }

    @Override
    public void $$stop() {
        // The flag is cleared before the registration is removed.
        started = false;
        PigeonConsumerManager.removeConcurrency(queue);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public Date getStartAt() {
        return startAt;
    }
}
