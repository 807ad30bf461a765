// Stand-in for the platform's TimeoutHandleFactory: one handle per thread.
package kd.bos.govern.timeout;

public class TimeoutHandleFactory {
    private static final ThreadLocal<TimeoutHandle> HANDLE = ThreadLocal.withInitial(TimeoutHandle::new);

    public static TimeoutHandle get() {
        return HANDLE.get();
    }
}
