package com.melvodor.nakamap.sdk;

import android.content.Context;

/** Whether one of the SDK's screens is in front (set on resume, cleared by ActivityCleanup on stop). */
public final class AppStateManager {

    private static AppStateManager instance;
    boolean foreground;

    private AppStateManager() {
    }

    public static synchronized AppStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    public void update() {
        foreground = true;
    }
}
