package com.melvodor.nakamap.sdk;

/** A view that takes a style. */
public interface StyleableView {
    interface Style {
    }

    void setStyle(Style style);
}
