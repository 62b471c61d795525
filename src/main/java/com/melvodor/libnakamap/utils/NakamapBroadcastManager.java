/*
 * Forwards registration, unregistration and sends to the support library's LocalBroadcastManager,
 * so these broadcasts stay inside the app's process.
 */
package com.melvodor.libnakamap.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** The SDK's in-process broadcasts (the support library's LocalBroadcastManager). */
public final class NakamapBroadcastManager {

    private final LocalBroadcastManager manager;

    private NakamapBroadcastManager(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    public static NakamapBroadcastManager getInstance(Context context) {
        // Each call makes a new wrapper, but every wrapper shares the per-process
        // LocalBroadcastManager, so a receiver registered through one wrapper can be unregistered
        // through another.
        return new NakamapBroadcastManager(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        // True when at least one registered receiver matched the intent.
        return manager.sendBroadcast(intent);
    }
}
