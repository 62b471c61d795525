/*
 * Checks by package name whether the SDK's own app is on the device.
 */
package com.melvodor.nakamap.sdk;

import android.content.pm.PackageManager;

/** Whether the SDK's own app is installed. */
public final class NakamapApp {
	static final String PACKAGE = "com.melvodor.nakamap";

	public static boolean isInstalled(PackageManager pm) {
		try {
			// The NameNotFoundException thrown for an absent package gives false.
			pm.getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
