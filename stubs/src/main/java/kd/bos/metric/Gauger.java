// Stand-in for the platform's metric Gauger: a value read on demand.
package kd.bos.metric;

import java.util.function.Supplier;

public class Gauger<T> {
    private Supplier<T> valueSupplier;

    public void setValueSupplier(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    public T getValue() {
        return valueSupplier.get();
    }
}
