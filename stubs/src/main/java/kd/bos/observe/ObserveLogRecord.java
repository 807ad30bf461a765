// Stand-in for the platform's ObserveLogRecord: one observed operation, logged when closed.
package kd.bos.observe;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ObserveLogRecord implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(ObserveLogRecord.class);

    private final String app;
    private final String form;
    private final String operation;
    private final Map<String, String> labels;
    private final long start = System.currentTimeMillis();
    private long costThreshold;
    private long dataCountThreshold;
    private long dataCount;

    ObserveLogRecord(String app, String form, String operation, Map<String, String> labels) {
        this.app = app;
        this.form = form;
        this.operation = operation;
        this.labels = labels;
    }

    public void setCostThreshold(long costThreshold) {
        this.costThreshold = costThreshold;
    }

    public void setDataCountThreshold(long dataCountThreshold) {
        this.dataCountThreshold = dataCountThreshold;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public String getOperation() {
        return operation;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    @Override
    public void close() {
        long cost = System.currentTimeMillis() - start;
        if (cost > costThreshold && dataCount > dataCountThreshold) {
            LOG.debug("observe {}.{}.{} {} cost {} ms, data {}", app, form, operation, labels, cost, dataCount);
        }
    }
}
