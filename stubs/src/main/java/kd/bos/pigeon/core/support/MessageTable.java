// Stand-in for the platform's pigeon message tables.
package kd.bos.pigeon.core.support;

public enum MessageTable {
    GENERAL("general");

    private final String desc;

    MessageTable(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
