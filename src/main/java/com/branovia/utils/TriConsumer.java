package com.branovia.utils;

import java.util.Objects;

/**
 * An operation on three arguments that returns nothing, like {@link java.util.function.BiConsumer}
 * with one argument more.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

    void accept(A a, B b, C c);

    /**
     * Runs this operation, then {@code after} with the same arguments.
     */
    default TriConsumer<A, B, C> andThen(TriConsumer<? super A, ? super B, ? super C> after) {
        Objects.requireNonNull(after);
        return (a, b, c) -> {
            accept(a, b, c);
            after.accept(a, b, c);
        };
    }
}
