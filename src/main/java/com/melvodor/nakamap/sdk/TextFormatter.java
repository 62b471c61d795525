package com.melvodor.nakamap.sdk;

import android.content.Context;

/** Text as shown in a row: null shows as empty. */
public final class TextFormatter {
    private TextFormatter() {
    }

    public static CharSequence format(Context context, String text) {
        return text == null ? "" : text;
    }
}
