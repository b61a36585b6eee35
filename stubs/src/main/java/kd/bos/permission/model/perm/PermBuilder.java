// Stand-in for the host platform: builds a request: a new instance, then each setter with its value.
package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class PermBuilder<T> {

    private final T instance;

    private PermBuilder(T instance) {
        this.instance = instance;
    }

    public static <T> PermBuilder<T> of(Supplier<T> constructor) {
        return new PermBuilder<>(constructor.get());
    }

    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setter.accept(instance, value);
        return this;
    }

    public T build() {
        return instance;
    }
}
