package kd.bos.mq.support;

/**
 * 队列定义。
 */
public class QueueDef {
    private final String name;
    private final String appid;

    QueueDef(String name, String appid) {
        this.name = name;
        this.appid = appid;
    }

    public String getName() {
        return name;
    }

    public String getAppid() {
        return appid;
    }
}
