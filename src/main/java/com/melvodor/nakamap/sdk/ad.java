package com.melvodor.nakamap.sdk;

/** A value kept on the device under a key: put, read with a default, delete. */
public final class ad {
	public static void a(String key, String value) {
		LocalStore.setValue("sdk", key, value);
	}

	public static Object a(String key, Object defaultValue) {
		return LocalStore.getValue("sdk", key, defaultValue);
	}

	public static void a(String key) {
		LocalStore.setValue("sdk", key, null);
	}
}
