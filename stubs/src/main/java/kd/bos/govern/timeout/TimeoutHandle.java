// Stand-in for the platform's TimeoutHandle: the thread's timeout marker.
package kd.bos.govern.timeout;

public class TimeoutHandle {
    private boolean timeoutMarker;

    public boolean getTimeoutMarker() {
        return timeoutMarker;
    }

    public void doTimeoutMarker(boolean timeoutMarker) {
        this.timeoutMarker = timeoutMarker;
    }
}
