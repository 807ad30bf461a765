/*
 * Defines eighteen delay levels, numbered 1 to 18, whose seconds rise with declaration order from
 * 1 to 7200. RabbitMQDelayManager ends its delay queue names with the level names.
 */
package kd.bos.mq.delay;

/**
 * 延迟级别：级别号、名称与时长（秒）。
 */
public enum MetaTime {
    /**
     * Keep seconds ascending, because selectMaxMetaTime takes the last level that fits: 100
     * seconds gives L5 (60s).
     */
    L1(1, "1s", 1), L2(2, "5s", 5), L3(3, "10s", 10), L4(4, "30s", 30), L5(5, "1m", 60), L6(6, "2m", 120),
    L7(7, "3m", 180), L8(8, "4m", 240), L9(9, "5m", 300), L10(10, "6m", 360), L11(11, "7m", 420),
    L12(12, "8m", 480), L13(13, "9m", 540), L14(14, "10m", 600), L15(15, "20m", 1200), L16(16, "30m", 1800),
    L17(17, "1h", 3600), L18(18, "2h", 7200);

    private final int level;
    private final String name;
    private final int seconds;

    MetaTime(int level, String name, int seconds) {
        this.level = level;
        this.name = name;
        this.seconds = seconds;
    }

    /** The level's instance, or null outside the levels. */
    public static MetaTime genInstanceByLevel(int level) {
        // Linear search: level 5 gives L5, while 0 or 19 give null.
        for (MetaTime t : values()) {
            if (t.level == level) {
                return t;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getSeconds() {
        return seconds;
    }
}
