/*
 * Tracks kdtx messages in process-wide sets keyed kdtxId:seq, so tx9 with seq 2 becomes tx9:2.
 * received marks a message as taken in. recordLog with an error adds it to the manual set, where
 * it stays until compensateSuccess removes it. endConsumer marks a whole kdtx id as ended.
 */
package kd.bos.mq.support;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分布式事务（kdtx）消息的接收、补偿与消费结束记录。
 */
public class KdtxSupport {
    private static final Log LOGGER = LogFactory.getLog(KdtxSupport.class);

    /**
     * Keys are never removed from this set, so it grows with every distinct message received.
     */
    private static final Set<String> received = ConcurrentHashMap.newKeySet();
    /** Messages whose consumption recorded an error: they wait for manual compensation. */
    private static final Set<String> manual = ConcurrentHashMap.newKeySet();
    private static final Set<String> endedConsumers = ConcurrentHashMap.newKeySet();

    /**
     * True only when mq.kdtx.enable is the string true, ignoring case.
     */
    public static boolean isDtxEnable() {
        return Boolean.getBoolean("mq.kdtx.enable");
    }

    public static void received(DBRoute dbRoute, String kdtxId, int seq) {
        received.add(kdtxId + ":" + seq);
    }

    public static boolean isReceived(DBRoute dbRoute, String kdtxId, int seq) {
        return received.contains(kdtxId + ":" + seq);
    }

    public static boolean isManual(String kdtxId, int seq) {
        return manual.contains(kdtxId + ":" + seq);
    }

    /** True once the consumer of that kdtx has ended, so a redelivery needs no second run. */
    public static boolean mqSecondCompensate(String kdtxId, int seq) {
        // Checks only the kdtx id, so it is true for every seq of that id once endConsumer has
        // run.
        return endedConsumers.contains(kdtxId);
    }

    public static void recordLog(String kdtxId, int seq, String text, boolean error) {
        if (error) {
            // An error puts the message into the manual set before the warning is logged.
            manual.add(kdtxId + ":" + seq);
            LOGGER.warn("kdtx " + kdtxId + ":" + seq + " " + text);
        } else {
            LOGGER.debug("kdtx {}:{} {}", kdtxId, seq, text);
        }
    }

    public static void compensateSuccess(String kdtxId, int seq) {
        manual.remove(kdtxId + ":" + seq);
    }

    public static void endConsumer(DBRoute dbRoute, String kdtxId) {
        endedConsumers.add(kdtxId);
    }
}
