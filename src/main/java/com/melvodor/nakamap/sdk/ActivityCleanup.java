package com.melvodor.nakamap.sdk;

/** Runs when an SDK screen stops: no screen of the SDK is in front any more. */
public final class ActivityCleanup {

    private ActivityCleanup() {
    }

    public static void run() {
        AppStateManager.getInstance(null).foreground = false;
    }
}
