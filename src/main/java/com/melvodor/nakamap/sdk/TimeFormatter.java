package com.melvodor.nakamap.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shows a server time (seconds since the epoch) as a date and time; 0 (never) as empty. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long seconds) {
        return seconds <= 0 ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(new Date(seconds * 1000));
    }
}
