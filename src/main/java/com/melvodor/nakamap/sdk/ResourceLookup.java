package com.melvodor.nakamap.sdk;

import android.content.Context;

/** Looks up the app's resources by type and name (the SDK ships no R of its own). */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    /** The application the SDK runs in. */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getId(String type, String name) {
        if ("styleable".equals(type)) {
            return (Integer) styleable(name);
        }
        Context context = getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int[] getStyleableArray(String name) {
        return (int[]) styleable(name);
    }

    private static Object styleable(String name) {
        try {
            return Class.forName(getContext().getPackageName() + ".R$styleable").getField(name).get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }
}
