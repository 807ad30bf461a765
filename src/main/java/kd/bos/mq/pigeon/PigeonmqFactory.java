package kd.bos.mq.pigeon;

public class PigeonmqFactory {

    /** The vhost of pigeon messages (setting mq.pigeon.vhost). */
    public static String getVhost() {
        return System.getProperty("mq.pigeon.vhost", "kd");
    }
}
