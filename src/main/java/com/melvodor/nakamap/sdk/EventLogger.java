package com.melvodor.nakamap.sdk;

import android.util.Log;

/** Records that a screen event happened (the SDK's usage log; kept on the device's log only). */
public final class EventLogger {

    private EventLogger() {
    }

    public static void log(String event) {
        Log.v("lobi-sdk", "[event] " + event);
    }
}
