// Stand-in for the platform's TXHandle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TXHandle implements AutoCloseable {
    private final List<Consumer<Boolean>> completions = new ArrayList<>();
    private boolean rollback;
    String writtenRouteKey;

    void afterCompletion(Consumer<Boolean> action) {
        completions.add(action);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
        for (Consumer<Boolean> action : completions) {
            action.accept(!rollback);
        }
    }
}
