// Stand-in for the platform's ThreadLifeCycleManager: marks where a thread's unit of work starts and ends.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static void start() {
    }

    public static void end() {
        SetThreadName.setTraceId(null);
    }
}
