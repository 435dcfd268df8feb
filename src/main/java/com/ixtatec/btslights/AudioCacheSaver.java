/*
 * Persists a registered map on IntentService's worker thread, one file at a time. On Android 8.0
 * and later the service enters the foreground for each start command. AudioCacheUpdater reuses
 * both enterForeground and write. The broadcast carries the file name, so the receiver can tell
 * which save finished.
 */
package com.ixtatec.btslights;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name in AudioCacheService's registry to that
 * file in the app's private files, and answers with SAVED, CANCELLED (the map was unloaded before
 * its turn came) or ERROR for AudioCacheService's saver receiver.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Differs from AudioCacheUpdater's id, so each service posts its own notification.
	 */
	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier contents of the file.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
		try {
			map.writeTo(out);
		} finally {
			out.close();
		}
	}

	/**
	 * A service started with startForegroundService must enter the foreground at once on Android
	 * 8.0 and later; the channel is the one AudioCacheService creates.
	 */
	static void enterForeground(Service service, int id) {
		// Below Android 8.0 nothing is done, since there a started service may run without a
		// foreground notification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
			service.startForeground(id, notification);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before super, so every start, even one queued behind earlier work, reaches the
		// foreground promptly.
		enterForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result;
		if(map == null) {
			result = "CANCELLED";
		} else {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch(IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.ixtatec.btslights.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
