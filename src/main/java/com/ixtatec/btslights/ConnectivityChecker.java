/*
 * Reports whether the active network is connected, asking the connectivity system service through
 * the process's Application.
 */
package com.ixtatec.btslights;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, from Android's ConnectivityManager. Its callers
 * (AudioCacheService, the screen's CacheSyncTask) hand it no Context; the app runs in one process,
 * whose Application the framework's ActivityThread holds, so that is the Context used.
 */
public final class ConnectivityChecker {

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected; a network that exists but
		// is still connecting also counts as not connected.
		return info != null && info.isConnected();
	}
}
