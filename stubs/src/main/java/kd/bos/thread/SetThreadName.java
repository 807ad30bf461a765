// Stand-in for the platform's SetThreadName: keeps the thread's trace id.
package kd.bos.thread;

public class SetThreadName {
    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    public static void setTraceId(String traceId) {
        TRACE_ID.set(traceId);
    }
}
