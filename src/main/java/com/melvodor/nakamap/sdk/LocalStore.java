/*
 * Keeps loose values in the account preferences under the key "kind/name", choosing the typed
 * putter by the value's class.
 */
package com.melvodor.nakamap.sdk;

import android.content.SharedPreferences;

/** Values kept on the device under two keys (a kind and a name). */
public final class LocalStore {

    private LocalStore() {
    }

    public static Object getValue(String kind, String name, Object defaultValue) {
        // Reads the whole preference map; a missing key gives defaultValue.
        Object value = AccountDatastore.preferences().getAll().get(kind + "/" + name);
        return value != null ? value : defaultValue;
    }

    public static void setValue(String kind, String name, Object value) {
        String key = kind + "/" + name;
        SharedPreferences.Editor editor = AccountDatastore.preferences().edit();
        // Long, Integer, Boolean and Float keep their type, null removes the key, and any other
        // object is stored as its toString.
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // commit writes before returning.
        editor.commit();
    }
}
