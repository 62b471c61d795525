package com.melvodor.nakamap.sdk;

import java.io.Serializable;

/** A value with its type ("category", "group", "topics"); a refresh may replace the value. */
public class TypedItem<T, V> implements Serializable {
    public final T type;
    public V value;

    public TypedItem(T type, V value) {
        this.type = type;
        this.value = value;
    }
}
