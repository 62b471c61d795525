/*
 * An immutable two-value holder with value equality, usable as a map key.
 */
package com.melvodor.nakamap.sdk;

/** Two values; equal when both are equal. */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // Never equal to a non-Pair; either value may be null, since Objects.equals and
        // Objects.hash accept null.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return java.util.Objects.equals(first, p.first) && java.util.Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }
}
