package kd.bos.mq.delay;

import kd.bos.mq.support.Message;

/**
 * 延迟消息：投递时间与所用的延迟级别。
 */
public class DelayControlManager {

    /** Sets the start deliver time to now plus the seconds, when seconds is above 0. */
    public static void installDelayInfo(Message message, int seconds) {
        if (seconds > 0) {
            message.setStartDeliverTime(System.currentTimeMillis() + seconds * 1000L);
        }
    }

    /** The longest level not longer than the seconds; the shortest when all are longer. */
    public static MetaTime selectMaxMetaTime(int seconds) {
        MetaTime selected = MetaTime.L1;
        for (MetaTime t : MetaTime.values()) {
            if (t.getSeconds() <= seconds) {
                selected = t;
            }
        }
        return selected;
    }
}
