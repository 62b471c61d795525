package com.melvodor.nakamap.sdk;

/** A pair whose second value can be set. */
public class MutablePair<F, S> {
    public final F first;
    public S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
