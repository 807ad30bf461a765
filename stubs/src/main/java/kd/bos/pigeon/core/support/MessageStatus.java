// Stand-in for the platform's pigeon message states.
package kd.bos.pigeon.core.support;

public enum MessageStatus {
    READY("ready"), RECEIVED("received"), DONE("done");

    private final String desc;

    MessageStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
