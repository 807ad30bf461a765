package kd.bos.mq.observe;

import java.util.HashMap;
import java.util.Map;

import kd.bos.observe.ObserveLogApi;
import kd.bos.observe.ObserveLogRecord;

/**
 * MQ模块ObserveLog采集器，提供发送侧与消费侧的录制入口。
 */
public class MqObserveCollector {

    /** 模块编码 */
    private static final String APP = "bos";

    /** 组件编码 */
    private static final String FORM = "mq";

    /**
     * The send metric is passed to startRecord as the operation code, and every queue shares it;
     * the queue is told apart only by the queueName label.
     */
    private static final String METRIC_SEND = "bos_corelib_mq_send";
    private static final String METRIC_CONSUMER = "b4b_mq_consumer";

    // ==================== costThreshold / dataCountThreshold 参数 ====================
    private static final long SEND_COST_THRESHOLD_MS = -1L;
    private static final long SEND_DATACOUNT_THRESHOLD = -1L;
    private static final long CONSUMER_COST_THRESHOLD_MS = -1L;
    private static final long CONSUMER_DATACOUNT_THRESHOLD = -1L;

    /**
     * 开始一个发送型 ObserveLog 录制。
     * bizOpNumber 固定为 {@code bos_corelib_mq_send}，队列名作为标签。
     * <p>
     * 使用示例：
     * <pre>{@code
     * try (ObserveLogRecord record = MqObserveCollector.startSend(queueName)) {
     *     record.setDataCount(msgCount);
     *     // 业务调用
     * }
     * }</pre>
     * </p>
     *
     * @param queueName 队列名，作为 label 收敛维度
     * @return 已开启录制的 ObserveLogRecord，由调用方 close()
     */
    public static ObserveLogRecord startSend(String queueName) {
        // 设置标签（queueName 为 null 时使用空串）
        Map<String, String> labels = new HashMap<>(4);
        // A null queue name is stored as an empty string, so the label value is never null.
        labels.put("queueName", queueName == null ? "" : queueName);
        ObserveLogRecord record = ObserveLogApi.startRecord(APP, FORM, METRIC_SEND, null, labels);
        record.setCostThreshold(SEND_COST_THRESHOLD_MS);
        record.setDataCountThreshold(SEND_DATACOUNT_THRESHOLD);
        return record;
    }

    /**
     * 开始一个消费型 ObserveLog 录制。
     * <p>
     * bizOpNumber 标签按队列名区分（{@code b4b_mq_consumer_<queueName>}），队列名同时作为标签。
     * </p>
     *
     * @param queueName 队列名
     * @return 已开启录制的 ObserveLogRecord，由调用方 close()
     */
    public static ObserveLogRecord startConsume(String queueName) {
        String q = queueName == null ? "" : queueName;
        // 设置标签
        Map<String, String> labels = new HashMap<>(4);
        // The consume label embeds the queue name, e.g. queue "order" gives
        // "b4b_mq_consumer_order"; a null name gives "b4b_mq_consumer_" with a trailing
        // underscore.
        labels.put("bizOpNumber", METRIC_CONSUMER + "_" + q);
        labels.put("queueName", q);
        ObserveLogRecord record = ObserveLogApi.startRecord(APP, FORM, METRIC_CONSUMER, null, labels);
        record.setCostThreshold(CONSUMER_COST_THRESHOLD_MS);
        record.setDataCountThreshold(CONSUMER_DATACOUNT_THRESHOLD);
        return record;
    }

    /**
     * Only the static factory methods are meant to be used.
     */
    private MqObserveCollector() {
    }
}
