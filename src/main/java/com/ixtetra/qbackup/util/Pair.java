package com.ixtetra.qbackup.util;

/**
 * Immutable pair of two values, either of which may be null.
 */
public final class Pair<A, B> {
    /**
     * equals and hashCode are not overridden, so pairs compare by identity.
     */
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
