package com.melvodor.nakamap.sdk;

/** A value kept on the device under a key: put, read with a default, remove. */
public final class KeyValueStore {
	public static void put(String key, String value) {
		LocalStore.setValue("sdk", key, value);
	}

	public static Object get(String key, Object defaultValue) {
		return LocalStore.getValue("sdk", key, defaultValue);
	}

	public static void remove(String key) {
		LocalStore.setValue("sdk", key, null);
	}
}
