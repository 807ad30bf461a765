// Stand-in for the platform's metric Counter.
package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {
    private final AtomicLong count = new AtomicLong();

    public void inc() {
        count.incrementAndGet();
    }

    public void dec() {
        count.decrementAndGet();
    }
}
