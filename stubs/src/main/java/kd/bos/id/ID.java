// Stand-in for the platform's ID: ids unique in this JVM.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
