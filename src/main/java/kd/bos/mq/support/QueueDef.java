/*
 * Holds the appid that a queue name maps to in the queue definitions.
 */
package kd.bos.mq.support;

/**
 * 队列定义。
 */
public class QueueDef {
    private final String appid;

    QueueDef(String appid) {
        this.appid = appid;
    }

    public String getAppid() {
        return appid;
    }
}
