/*
 * Holds transaction-message bookkeeping in memory for one shared instance: committed xids and
 * consumed records keyed as routeKey:xid, rolled-back xids on their own, and per-key retry
 * counters. Committed and rolled-back xids can be written only from this package, while lookups,
 * deletion, consumed marks and counting are public.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 事务消息的登记：已提交的事务号（xid）、已回滚的事务号、已消费记录与重试计数。
 */
public class TranscationSupport {
    private static final TranscationSupport INSTANCE = new TranscationSupport();

    private final Set<String> xids = ConcurrentHashMap.newKeySet();
    private final Set<String> rolledBack = ConcurrentHashMap.newKeySet();
    private final Set<String> consumed = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> tries = new ConcurrentHashMap<>();

    public static TranscationSupport instance() {
        return INSTANCE;
    }

    void insertXid(String routeKey, String xid) {
        xids.add(routeKey + ":" + xid);
    }

    void rollBack(String xid) {
        rolledBack.add(xid);
    }

    public boolean isRollBack(String xid) {
        return rolledBack.contains(xid);
    }

    public boolean existXid(String routeKey, String xid) {
        return xids.contains(routeKey + ":" + xid);
    }

    public void deleteXid(String routeKey, String xid) {
        xids.remove(routeKey + ":" + xid);
    }

    public boolean existConsumedId(String routeKey, String xid) {
        return consumed.contains(routeKey + ":" + xid);
    }

    public void insertConsumed(String routeKey, String xid) {
        consumed.add(routeKey + ":" + xid);
    }

    /** Counts the calls for the key and returns the new count. */
    public int tryTimes(String key) {
        // The first call for a key returns 1 and the second returns 2. Counters are never reset or
        // removed here.
        return tries.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }
}
