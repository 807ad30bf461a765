package kd.bos.mq.support;

/**
 * 灰度发布时跨节点发送所用的队列名。
 */
public class ConsumerSupport {

    /**
     * The queue this node publishes to during a grayscale release: the queue with the suffix of setting
     * mq.grayscale.queue.suffix, or the queue itself when none is set.
     */
    public static String getAcrossNodePublishQueueNameGray(String queue) {
        String suffix = System.getProperty("mq.grayscale.queue.suffix");
        return suffix == null || suffix.isEmpty() ? queue : queue + suffix;
    }
}
