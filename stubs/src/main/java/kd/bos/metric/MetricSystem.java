// Stand-in for the platform's MetricSystem: named counters and gauges in this JVM.
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class MetricSystem {
    private static final Map<String, Counter> COUNTERS = new ConcurrentHashMap<>();
    private static final Map<String, Gauger<?>> GAUGES = new ConcurrentHashMap<>();

    public static Counter counter(String name) {
        return COUNTERS.computeIfAbsent(name, k -> new Counter());
    }

    public static void gauge(String name, Supplier<Gauger<?>> gauger) {
        GAUGES.computeIfAbsent(name, k -> gauger.get());
    }

    /** Reads a gauge, as the platform's metric reporter does. */
    public static Object readGauge(String name) {
        return GAUGES.get(name).getValue();
    }
}
