package com.melvodor.nakamap.sdk;

/** Which hints and tutorials the user has seen or finished, kept in LocalStore. */
public final class TutorialPreferences {

    private TutorialPreferences() {
    }

    public static boolean isShown(String key) {
        return (Boolean) LocalStore.getValue("tutorial", key, false);
    }

    public static boolean isCompleted(String key) {
        return isShown(key);
    }

    public static void markShown(String key) {
        LocalStore.setValue("tutorial", key, true);
    }
}
