// Stand-in for the platform's Tracer: creates spans that report nowhere.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String name, String operation, boolean async) {
        return new TraceSpan();
    }
}
