/*
 * Applies one finished download to a cache that may not be loaded. It prefers the registered map,
 * so the change shows at once and that map's status listener hears it. Otherwise it edits a map
 * read from disk that no one else holds. Work runs on IntentService's worker thread in the
 * foreground, and onDestroy sets cancelled, which is checked between the read and the write.
 */
package com.ixtatec.btslights;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): in
 * the map registered under that name, or else in the map read from the file (a new one when there
 * is no file), then writes that map to the file. Answers SAVED, CANCELLED (the service was stopped
 * before the write) or ERROR for AudioCacheService's updater receiver, passing on the download's
 * autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 0x5a7f;

	/**
	 * Set on the main thread in onDestroy and read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped without a broadcast.
		if(!"com.ixtatec.btslights.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.ixtatec.btslights.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixtatec.btslights.extra.KEY");
		String path = intent.getStringExtra("com.ixtatec.btslights.extra.PATH");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch(FileNotFoundException e) {
					// A cache that was never saved starts empty, so its first download creates the
					// file.
					map = new AudioCacheMap(null);
				}
			}
			if(cancelled) {
				result = "CANCELLED";
			} else {
				// The status is set last, so a listener told of DOWNLOADED finds the path and
				// pinned flag already in place.
				map.setFilePath(key, path);
				map.setPinned(key, true);
				map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
				result = "SAVED";
			}
		} catch(IOException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.ixtatec.btslights.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.KEY", key);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.PATH", path);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.AUTOPLAY",
				intent.getBooleanExtra("com.ixtatec.btslights.extra.AUTOPLAY", false));
		// The cast picks the Parcelable overload of putExtra; a missing extra is passed on as
		// null.
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.AUTOPLAY_INTENT",
				(PendingIntent) intent.getParcelableExtra("com.ixtatec.btslights.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
