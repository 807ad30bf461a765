// Stand-in for the platform's TX: a thread's stack of open transactions, with work to run when one ends,
// and the route key the current one wrote through (set by the caller, as the database layer does on a write).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Opens a transaction of its own, the thread's current one until it is closed. */
    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    /**
     * Runs the action with true when the thread's current transaction commits, false when it rolls
     * back; with true at once when no transaction is open.
     */
    public static void afterCompletion(Consumer<Boolean> action) {
        TXHandle current = OPEN.get().peek();
        if (current == null) {
            action.accept(true);
        } else {
            current.afterCompletion(action);
        }
    }

    /** Records the route key the current transaction writes through; does nothing outside a transaction. */
    public static void setWrittenRouteKey(String routeKey) {
        TXHandle current = OPEN.get().peek();
        if (current != null) {
            current.writtenRouteKey = routeKey;
        }
    }

    /** The route key the current transaction has written through; null when it wrote none or none is open. */
    public static String getWrittenRouteKey() {
        TXHandle current = OPEN.get().peek();
        return current == null ? null : current.writtenRouteKey;
    }
}
