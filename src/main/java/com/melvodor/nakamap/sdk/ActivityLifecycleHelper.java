package com.melvodor.nakamap.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Keeps the list of the SDK's open screens, so that they can be closed together. */
public class ActivityLifecycleHelper {

    private static final List<Activity> ACTIVITIES = new ArrayList<Activity>();

    protected final Activity activity;

    public ActivityLifecycleHelper(Activity activity) {
        this.activity = activity;
    }

    public void register() {
        synchronized (ACTIVITIES) {
            if (!ACTIVITIES.contains(activity)) {
                ACTIVITIES.add(activity);
            }
        }
    }

    /** Safe to call more than once. */
    public void unregister() {
        synchronized (ACTIVITIES) {
            ACTIVITIES.remove(activity);
        }
    }

    public void start() {
        register();
    }

    public void stop() {
        unregister();
    }

    /** Finishes every registered screen. */
    public static void finishAll() {
        List<Activity> open;
        synchronized (ACTIVITIES) {
            open = new ArrayList<Activity>(ACTIVITIES);
        }
        for (Activity a : open) {
            a.finish();
        }
    }
}
