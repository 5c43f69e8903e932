// Stand-in for DataFixerUpper's DataResult: a codec's value or its error message.
package com.mojang.serialization;

import java.util.function.Function;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Takes a String, where DataFixerUpper's error takes a Supplier<String>.
     */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (this.error != null) {
            throw exceptionSupplier.apply(this.error);
        }
        return this.value;
    }
}
