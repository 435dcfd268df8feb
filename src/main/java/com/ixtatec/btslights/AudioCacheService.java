/*
 * Keeps the in-memory map of cached audio items for the current cache file and hands the slow work
 * to other services by intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write the cache file, and AudioCacheUpdater records downloads that finish for a cache
 * file that is no longer current. Four inner receivers, registered in onCreate and unregistered in
 * onDestroy, take those services' local broadcasts, update the map and re-broadcast the results
 * under AudioCache actions. The guards loadingFilename and savingFilename keep one load and one
 * save per file name in flight. The pendingDownloads set and the activeDownloads counter keep the
 * service in the foreground with a progress notification while downloads run. When the counter
 * drops to zero, or the service is destroyed, the map is saved if lastUpdateTime is later than
 * lastSaveTime.
 */
package com.ixtatec.btslights;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Is started by intent through onStartCommand and bound through onBind; both paths share the same
 * cache and download state.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
	 * none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Holds URIs handed to the downloader or reported as downloading. It is created lazily and
	 * reset to null once emptied, so null means nothing is pending; isPendingDownload treats null
	 * as false.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static registry of maps by cache file name, shared by every instance and readable through
	 * getCacheMap. startSave passes the saver only a file name, so the map is registered under
	 * that name first.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Both times are in milliseconds and start at zero, so a new service has no unsaved changes
	 * until a status change or a load sets lastUpdateTime.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;

	/**
	 * Name of the cache file a load is running for, or "" when idle. startLoad skips a repeat
	 * request for the same name, and the loader receiver ignores results for other names.
	 */
	private String loadingFilename;
	/**
	 * Name of the cache file a save is running for, or "" when idle. The saver receiver clears it,
	 * and only for a matching name.
	 */
	private String savingFilename;
	/**
	 * Load deferred until the running save ends. The saver receiver starts it on SAVED, CANCELLED
	 * or ERROR, and startLoad clears it when it starts the same name.
	 */
	private String pendingLoadFilename;

	/**
	 * Gets each status change after the local STATUS_CHANGE broadcast, when it is set.
	 */
	private AudioCacheListener.StatusListener externalListener;

	String currentFilename;
	AudioCacheMap cache;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts downloads handed to FileDownloader by download(). Each end event for a pending URI
	 * decrements it. It is clamped at zero, and reaching zero triggers a save check and leaves the
	 * foreground.
	 */
	private int activeDownloads;

	/**
	 * Ignores a null or empty name. A null map removes the entry, so callers can unregister a
	 * file.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Turns deletion results from the map into DELETED broadcasts, or into ERROR broadcasts that
	 * carry a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String cacheFileName, String filePath, boolean success) {
			if(success) {
				broadcastDeleted(cacheFileName, filePath);
			} else {
				broadcastErrorMessage(cacheFileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Each status change stamps lastUpdateTime, which makes hasUnsavedChanges true until the next
	 * successful save. It then broadcasts STATUS_CHANGE with the enum name, for example "READY",
	 * and the cache file name.
	 */
	private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String cacheFileName, CacheItem.ItemStatus status) {
			lastUpdateTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ixtatec.btslights.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILE", cacheFileName);
			broadcastManager.sendBroadcast(broadcastIntent);

			if(externalListener != null) {
				externalListener.onStatusChanged(cacheFileName, status);
			}
		}
	};

	/**
	 * Reads the flag "notfound_<name>" from the private preferences file "AudioCacheService". It
	 * returns false for an empty name or an unset flag.
	 */
	static boolean isNotFound(Context context, String cacheFileName) {
		if(cacheFileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				return prefs.getBoolean("notfound_" + cacheFileName, false);
			}
		}
		return false;
	}

	/**
	 * Sets the flag that isNotFound reads. apply() writes asynchronously, so a read right after it
	 * still sees the in-memory value.
	 */
	private static void markNotFound(Context context, String cacheFileName) {
		if(cacheFileName != null && cacheFileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + cacheFileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A strict comparison: an update and a save stamped in the same millisecond count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFilename only when something changed after the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSave(currentFilename, cache);
		}
	}

	/**
	 * Does nothing for an empty name, a null map or a save already running for that name. Because
	 * the saver is started with startForegroundService, on Android O and later it must call
	 * startForeground soon after it starts.
	 */
	private void startSave(String cacheFileName, AudioCacheMap cacheMap) {
		if(cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null && !cacheFileName.equals(savingFilename)) {
			Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCacheMap(cacheFileName, cacheMap);
			saverIntent.putExtra("com.ixtatec.btslights.extra.FILENAME", cacheFileName);
			savingFilename = cacheFileName;
			ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	/**
	 * Built once on the "audio_cache" channel created in onCreate and then reused, so the
	 * foreground notification and the progress updates change one notification. setOnlyAlertOnce
	 * stops each progress update from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so reporting the same URI twice leaves one entry.
	 */
	private void addPendingDownload(String from) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(from);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures not tied to one file.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends ERROR with a readable message and the file it concerns.
	 */
	final void broadcastErrorMessage(String cacheFileName, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILE", cacheFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends LOADED once a cache file has been loaded or merged into the current map.
	 */
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends CANCELLED for a save or load of the given cache file.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends DOWNLOADED with the source URI and the local path it was written to.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * deleteListener passes a cache file name and a path here, while deleteCache passes the item
	 * URI and its path, so FROM_URI carries either one.
	 */
	final void broadcastDeleted(String from, String to) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs before onCreate, so broadcastManager is still null here. This first map gets its
	 * statusListener only in onCreate.
	 */
	public AudioCacheService() {
		super();
		pendingLoadFilename = "";
		currentFilename = "";
		cache = new AudioCacheMap(deleteListener);
	}

	/**
	 * True only when the URI is non-null and is in the pending set.
	 */
	final boolean isPendingDownload(String fromURI) {
		if(pendingDownloads == null || fromURI == null || !pendingDownloads.contains(fromURI)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null for a null or empty name, an empty registry, or an unregistered name.
	 */
	static public AudioCacheMap getCacheMap(String cacheFileName) {
		if(cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(cacheFileName);
		}
		return null;
	}

	/**
	 * With no map registered for the name, it registers a new empty map as current and starts the
	 * loader; the old map stays in the registry unchanged. With a registered map, that map takes
	 * over both listeners. When forceMerge is set and it differs from the current map, the current
	 * map's entries are merged into it first. Example: current file "a" with map A and registered
	 * map B for "b": a call with ("b", true) merges A into B and makes B current.
	 */
	final void setCurrentFile(String cacheFileName, boolean forceMerge) {
		AudioCacheMap existingMap = AudioCacheService.getCacheMap(cacheFileName);
		if(existingMap == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			registerCacheMap(cacheFileName, cache);
			startLoad(cacheFileName);
		} else {
			existingMap.deleteListener = deleteListener;
			existingMap.statusListener = statusListener;
			if(forceMerge && cache != null && existingMap != cache) {
				existingMap.mergeFrom(cache);
			}
			cache = existingMap;
		}
		currentFilename = cacheFileName;
	}

	/**
	 * Starts the loader with a plain startService. loadingFilename is cleared by the loader
	 * receiver on CANCELLED, ERROR or FILE_NOT_FOUND for that name, or on LOADED when it is the
	 * current file.
	 */
	final void startLoad(String cacheFileName) {
		if(cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.ixtatec.btslights.extra.FILENAME", cacheFileName);
			loadingFilename = cacheFileName;
			startService(loaderIntent);
			if(cacheFileName.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * Saves the current map under the given name, even if that name is not currentFilename.
	 */
	final void saveCache(String cacheFileName) {
		startSave(cacheFileName, cache);
	}

	/**
	 * A plain background download with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String fileURI) {
		return download(fileURI, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending (nothing new is started), when a cached copy
	 * exists, or when the download was handed off. It returns false with no cache, an empty URI or
	 * no connection. An item recorded in the cache whose file is missing on disk falls through and
	 * is downloaded again.
	 */
	public final boolean download(final String fileURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPendingDownload(fileURI)) {
			return true;
		}

		if(cache != null && fileURI != null && fileURI.length() > 0) {
			if(!overwrite && cache.hasFile(fileURI)) {
				String filePath = cache.getFilePath(fileURI);
				File filePathObj = new File(filePath);
				if(filePathObj.exists()) {
					// Marks a file found on disk as READY before announcing it with
					// ALREADY_IN_CACHE.
					cache.setStatus(fileURI, CacheItem.ItemStatus.READY);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", fileURI);
					broadcastIntent.putExtra("com.ixtatec.btslights.extra.TO_PATH", filePath);

					broadcastManager.sendBroadcast(broadcastIntent);
					// Download then play: a copy already in the cache plays at once.
					if(autoplay && autoplayIntent != null) {
						// A cancelled autoplay intent is ignored, and the call still returns true.
						try {
							autoplayIntent.send();
						} catch(PendingIntent.CanceledException e) {
						}
					}

					return true;
				}
			}
			// Offline requests are refused without changing the item's status.
			if(ConnectivityChecker.isConnected()) {
				// The item is QUEUED and gets its target path before the downloader starts, so
				// receivers can match later broadcasts against the map.
				cache.setStatus(fileURI, CacheItem.ItemStatus.QUEUED);
				File cacheDir = new File(cache.getDirectory());
				// The cache directory is created first so the downloader can write to
				// cacheFilePath.
				cacheDir.mkdirs();
				String cacheFilePath = cache.createFilePath(fileURI);
				cache.setFilePath(fileURI, cacheFilePath);
				Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", fileURI);
				downloaderIntent.putExtra("com.ixtatec.btslights.extra.TO_PATH", cache.getFilePath(fileURI));
				downloaderIntent.putExtra("com.ixtatec.btslights.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.ixtatec.btslights.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file that was current when it started. If the
				// user switches files before it ends, the receiver sends the result to
				// AudioCacheUpdater for that file.
				downloaderIntent.putExtra("com.ixtatec.btslights.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloaderIntent.putExtra("com.ixtatec.btslights.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					downloaderIntent.putExtra("com.ixtatec.btslights.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				downloaderIntent.putExtra("com.ixtatec.btslights.extra.OVERWRITE", false);

				// Gives the downloader text/html as a MIME type it must not accept for this audio
				// download.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.ixtatec.btslights.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// The counter goes up and the service enters the foreground only for a download
				// that is handed to the downloader, whose broadcasts count it off again.
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				// The counter is raised before startForeground so that every foreground start has
				// a matching decrement from an end event.
				++activeDownloads;
				// Uses the same notification id that PROGRESS updates later post to, so they
				// replace this notification.
				startForeground(R.id.audio_download_notification, notification);

				startService(downloaderIntent);
				// Added after the hand-off; a second request for the same URI then returns early
				// in isPendingDownload.
				addPendingDownload(fileURI);

				return true;
			}
		}

		return false;
	}

	/**
	 * These accessors work on whichever map is current and fall back to a neutral value once
	 * onDestroy has nulled the cache.
	 */
	public final void setPinned(String fileURI, boolean isPinned) {
		if(cache != null) {
			cache.setPinned(fileURI, isPinned);
		}
	}

	public final void setPosition(String fileURI, int position) {
		if(cache != null) {
			cache.setPosition(fileURI, position);
		}
	}

	public final void setItemStatus(String fileURI, CacheItem.ItemStatus status) {
		if(cache != null) {
			cache.setStatus(fileURI, status);
		}
	}

	public final CacheItem getItem(String fileURI) {
		if(cache != null) {
			return cache.getItem(fileURI);
		}
		// After onDestroy there is no map, so an empty item is returned instead of null.
		return CacheItem.empty();
	}

	public final boolean hasItem(String fileURI) {
		if(cache != null) {
			return cache.hasItem(fileURI);
		}
		return false;
	}

	public final boolean hasFile(String fileURI) {
		if(cache != null) {
			return cache.hasFile(fileURI);
		}
		return false;
	}

	public final String getFilePath(String fileURI) {
		if(cache != null) {
			return cache.getFilePath(fileURI);
		}
		// An empty path means no cache, the same as an unknown item.
		return "";
	}

	/**
	 * Returns true when a delete task starts, when the file is already gone, or when the recorded
	 * path is empty. It returns false with no cache, an empty URI, no connection, or no file
	 * recorded for the URI. Only a successful delete unpins the item, sets it to READY and sends
	 * DELETED.
	 */
	public final boolean deleteCache(final String fileURI) {
		if(cache != null && fileURI != null && fileURI.length() > 0) {
			if(ConnectivityChecker.isConnected()) {
				if(cache.hasFile(fileURI)) {
					final String path = cache.getFilePath(fileURI);
					if(path != null && path.length() > 0) {
						File pathObj = new File(path);
						if(pathObj.exists()) {
							FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleteResult(boolean success) {
									if(success) {
										cache.setPinned(fileURI, false);
										cache.setStatus(fileURI, CacheItem.ItemStatus.READY);
										broadcastDeleted(fileURI, path);
									} else {
										broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							// The task reports back through the callback, so the item keeps its
							// status until the delete result arrives.
							fileDeleteTask.execute(new String[]{path});
							return true;
						} else {
							// File already gone - just update cache
							cache.setPinned(fileURI, false);
							cache.setStatus(fileURI, CacheItem.ItemStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handles FileDownloader broadcasts. A result is applied when its tagged cache file is the
	 * current one, or when the current map still holds an item for its URI. This lets results for
	 * items carried over into a new map still update them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			final String itemAudioCacheFilename = intent.getStringExtra("com.ixtatec.btslights.extra.AUDIO_CACHE_FILENAME");
			// A download started with no cache file tag never counts as current.
			final boolean itemIsCurrent = itemAudioCacheFilename != null && itemAudioCacheFilename.equals(currentFilename);

			// Marks the item DOWNLOADING, adds it to the pending set and forwards it as an
			// AudioCache DOWNLOADING broadcast with the target path.
			if("com.ixtatec.btslights.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String from = intent.getStringExtra("com.ixtatec.btslights.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(itemIsCurrent || cache.hasItem(from)) {
						final String to = intent.getStringExtra("com.ixtatec.btslights.extra.TO_PATH");

						cache.setStatus(from, CacheItem.ItemStatus.DOWNLOADING);
						addPendingDownload(from);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ixtatec.btslights.extra.FROM_URI", from);
						broadcastIntent.putExtra("com.ixtatec.btslights.extra.TO_PATH", to);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			// Pins the finished item, marks it DOWNLOADED, fires any autoplay intent, clears it
			// from the pending set and broadcasts DOWNLOADED.
			if("com.ixtatec.btslights.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from = intent.getStringExtra("com.ixtatec.btslights.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(itemIsCurrent || cache.hasItem(from)) {
						String to = intent.getStringExtra("com.ixtatec.btslights.extra.TO_PATH");
						boolean autoplay = intent.getBooleanExtra("com.ixtatec.btslights.extra.AUTOPLAY", false);

						cache.setPinned(from, true);
						cache.setStatus(from, CacheItem.ItemStatus.DOWNLOADED);

						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtatec.btslights.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) {
								}
							}
						}

						// Must be read before the removal below, because removal makes
						// isPendingDownload false for this URI.
						boolean isPending = itemIsCurrent || isPendingDownload(from);
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(from, to);

						if(isPending) {
							--activeDownloads;
							// With no downloads left, the map is saved if changed, and
							// stopForeground(true) also removes the progress notification.
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a download tagged with another cache file, AudioCacheUpdater records the
					// path in that file. All original extras are copied onto the intent, including
					// AUTOPLAY and AUTOPLAY_INTENT, and the file, key and path extras are set on
					// top.
					if(!itemIsCurrent) {
						final String to = intent.getStringExtra("com.ixtatec.btslights.extra.TO_PATH");

						if(itemAudioCacheFilename != null && !itemAudioCacheFilename.isEmpty() &&
							from != null && !from.isEmpty() &&
							to != null && !to.isEmpty()) {

							// Record the download in the cache file it belongs to
							Intent saveIntent = new Intent("com.ixtatec.btslights.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								saveIntent.putExtras(intent.getExtras());
							}
							saveIntent.putExtra("com.ixtatec.btslights.extra.AUDIO_CACHE_FILENAME", itemAudioCacheFilename);
							saveIntent.putExtra("com.ixtatec.btslights.extra.KEY", from);
							saveIntent.putExtra("com.ixtatec.btslights.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
						}
					}
				}
				return;
			}

			// Updates the progress notification with the file name taken after the last '/' or,
			// failing that, the last '\'. For example, "/data/cache/song.mp3" gives "song.mp3",
			// and a path with no separator is used whole.
			if("com.ixtatec.btslights.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String from = intent.getStringExtra("com.ixtatec.btslights.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(itemIsCurrent || cache.hasItem(from)) {
						final long downloaded = intent.getLongExtra("com.ixtatec.btslights.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.ixtatec.btslights.extra.TOTAL_BYTES", 0);
						final String to = intent.getStringExtra("com.ixtatec.btslights.extra.TO_PATH");

						String filename = "";
						if(to != null) {
							int lastSlashPos = to.lastIndexOf('/');
							if(lastSlashPos < 0) {
								lastSlashPos = to.lastIndexOf('\\');
							}
							if(lastSlashPos >= 0) {
								filename = to.substring(lastSlashPos + 1);
							} else {
								filename = to;
							}
						}

						// Both byte counts are cast to int, so the bar is only in range for sizes
						// up to Integer.MAX_VALUE bytes.
						Notification notification = getNotificationBuilder()
							.setContentText(filename)
								.setProgress((int)total, (int)downloaded, false)
							.build();

						// Reposts under the foreground notification's id, so it updates that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			// Marks the item CANCELLED, and for a current or pending download drops it from the
			// pending set and counts it off.
			if("com.ixtatec.btslights.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.ixtatec.btslights.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(itemIsCurrent || cache.hasItem(from)) {
						cache.setStatus(from, CacheItem.ItemStatus.CANCELLED);

						if(itemIsCurrent || isPendingDownload(from)) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(from);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			// Marks the item ERROR and re-broadcasts the downloader's message when there is one.
			// Without a message, it sends the generic ERROR with an empty FILE.
			if("com.ixtatec.btslights.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.ixtatec.btslights.extra.FROM_URI");
				if(from != null && from.length() > 0) {
					if(itemIsCurrent || cache.hasItem(from)) {
						cache.setStatus(from, CacheItem.ItemStatus.ERROR);

						String errorMessage = intent.getStringExtra("com.ixtatec.btslights.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ixtatec.btslights.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}

						// Counts a failed download off the same way as a finished or cancelled
						// one, so the foreground state ends when the last one stops.
						if(itemIsCurrent || isPendingDownload(from)) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(from);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only a result whose file name matches savingFilename is
	 * acted on; results for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ixtatec.btslights.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String receivedFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
				if(receivedFilename != null && receivedFilename.equals(savingFilename)) {
					// Marks the map as saved, so hasUnsavedChanges stays false until the next
					// status change.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixtatec.btslights.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixtatec.btslights.extra.FILENAME", receivedFilename);
					broadcastManager.sendBroadcast(broadcastIntent);

					// Cleared before the deferred load starts, so a new save of the same file can
					// be started again.
					savingFilename = "";

					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}

			// A cancelled save leaves lastSaveTime alone, so the changes still count as unsaved
			// and the next save check retries them.
			if("com.ixtatec.btslights.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String receivedFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
				if(receivedFilename != null && receivedFilename.equals(savingFilename)) {
					broadcastCancelled(receivedFilename);
					savingFilename = "";

					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}

			if("com.ixtatec.btslights.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String receivedFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
				if(receivedFilename != null && receivedFilename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoad(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results, including loads flagged MERGE_AND_DELETE, which fold
	 * another cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixtatec.btslights.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String useFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");

				if(useFilename != null && useFilename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixtatec.btslights.extra.MERGE_AND_DELETE", false);
					// The other file's map takes in the current entries, becomes the current map
					// and is registered under currentFilename. Then the other file's stored copy
					// is deleted, flagged not found and removed from the registry. Example:
					// current "a", loaded "b": B gets A's entries, B is registered as "a", file
					// "b" is deleted and "notfound_b" is set.
					if(mergeAndDelete) {
						boolean mergedAudioCache = false;

						if (useFilename != null && useFilename.length() > 0 && !useFilename.equals(currentFilename)) {
							AudioCacheMap map = AudioCacheService.getCacheMap(useFilename);

							// Merge the current list into the loaded list
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cache && cache != null) {
									map.mergeFrom(cache);
								}
								cache = map;
								registerCacheMap(currentFilename, cache);

								File cacheFile = getFileStreamPath(useFilename);

								final String filePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean success) {
										}
									});
									fileDeleteTask.execute(new String[]{filePath});
								}

								markNotFound(AudioCacheService.this, useFilename);
								if (useFilename != null && useFilename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(useFilename);
								}

								mergedAudioCache = true;
							}
						}

						if (mergedAudioCache) {
							// Stamped so the merged map counts as changed and is written under the
							// current name at the next save check.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(useFilename);
						}
						return;
					}

					// An ordinary load is applied only if it is still the current file; a result
					// for a file switched away from is dropped.
					if (useFilename.equals(currentFilename)) {
						// With forceMerge, entries changed in memory while the load ran are merged
						// into the loaded map when it is a different object.
						setCurrentFile(useFilename, true);

						if (useFilename.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}
						lastUpdateTime = System.currentTimeMillis();

						broadcastLoaded(useFilename);
						loadingFilename = "";
					}
				}
				return;
			}

			// Only a cancel for the load in flight is forwarded and clears the guard.
			if ("com.ixtatec.btslights.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String receivedFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
				if (receivedFilename != null && receivedFilename.equals(loadingFilename)) {
					broadcastCancelled(receivedFilename);
					loadingFilename = "";
				}
				return;
			}

			if ("com.ixtatec.btslights.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String useFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.ixtatec.btslights.extra.MERGE_AND_DELETE", false);
				// For a merge source that does not exist, it only records the flag so isNotFound
				// reports it. The current load state is not touched.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, useFilename);
					return;
				}

				// A missing file for the load in flight is reported as a generic error.
				if(useFilename != null && useFilename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}

			if ("com.ixtatec.btslights.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixtatec.btslights.extra.MERGE_AND_DELETE", false);
				// A failed merge source is ignored, and the current cache is left as it was.
				if(mergeAndDelete) {
					return;
				}

				final String receivedFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
				if (receivedFilename != null && receivedFilename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixtatec.btslights.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fileURI = intent.getStringExtra("com.ixtatec.btslights.extra.KEY");

				if(fileURI != null && fileURI.length() > 0) {
					String path = intent.getStringExtra("com.ixtatec.btslights.extra.PATH");

					// AUTOPLAY and AUTOPLAY_INTENT arrive here from the extras copied onto the
					// SET_DOWNLOADED intent.
					boolean autoplay = intent.getBooleanExtra("com.ixtatec.btslights.extra.AUTOPLAY", false);
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtatec.btslights.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {
							}
						}
					}

					// isPendingDownload returning true guarantees that pendingDownloads is
					// non-null here.
					if(isPendingDownload(fileURI)) {
						pendingDownloads.remove(fileURI);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						broadcastDownloaded(fileURI, path);

						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fileURI, path);
					}
				}
				return;
			}
			// Counts off a pending download whose recording was cancelled, with no broadcast.
			if ("com.ixtatec.btslights.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fileURI = intent.getStringExtra("com.ixtatec.btslights.extra.KEY");
				if (fileURI != null && fileURI.length() > 0) {
					if(isPendingDownload(fileURI)) {
						pendingDownloads.remove(fileURI);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// Counts off a pending download whose recording failed, with no broadcast.
			if ("com.ixtatec.btslights.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fileURI = intent.getStringExtra("com.ixtatec.btslights.extra.KEY");
				if (fileURI != null && fileURI.length() > 0) {
					if(isPendingDownload(fileURI)) {
						pendingDownloads.remove(fileURI);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						--activeDownloads;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up the broadcast manager and notifications, attaches the status listener to the current
	 * map and registers the four receivers. Each receiver is registered only when it is not
	 * already set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. IMPORTANCE_LOW shows no sound, and
		// VISIBILITY_SECRET hides the notification on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel cacheChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			cacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			cacheChannel.setShowBadge(false);
			cacheChannel.enableLights(false);
			cacheChannel.enableVibration(false);
			notificationManager.createNotificationChannel(cacheChannel);
		}

		// Replaces a missing map or the shared EMPTY placeholder with a new map, so the listener
		// is never attached to the shared placeholder.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;

		if(downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.ixtatec.btslights.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.ixtatec.btslights.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.ixtatec.btslights.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.ixtatec.btslights.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.ixtatec.btslights.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixtatec.btslights.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixtatec.btslights.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixtatec.btslights.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Resets the save guard as the receiver that clears it starts listening, so a
				// stale name cannot block saves.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixtatec.btslights.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixtatec.btslights.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixtatec.btslights.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixtatec.btslights.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixtatec.btslights.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixtatec.btslights.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixtatec.btslights.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Unregisters every receiver before saving, so no broadcast reaches a half-destroyed service.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cache is nulled, because saveIfChanged reads cache and currentFilename.
		saveIfChanged();

		// The static registry can still hold this map, so its listeners are detached to stop it
		// calling back into this service.
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();

	}

	/**
	 * Dispatches on the intent action. Every branch returns START_NOT_STICKY, so the system does
	 * not recreate the service with these commands after killing it. START and SET_ITEM only start
	 * the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if(action.equals("com.ixtatec.btslights.AudioCache.action.START")) {
			// Nothing to do
			return START_NOT_STICKY;
		}
		if(action.equals("com.ixtatec.btslights.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.ixtatec.btslights.extra.FROM_URI");

			final boolean overwrite = intent.getBooleanExtra("com.ixtatec.btslights.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.ixtatec.btslights.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixtatec.btslights.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}
		if(action.equals("com.ixtatec.btslights.AudioCache.action.DELETE")) {
			String fileURI = intent.getStringExtra("com.ixtatec.btslights.extra.FROM_URI");
			deleteCache(fileURI);
			return START_NOT_STICKY;
		}
		if(action.equals("com.ixtatec.btslights.AudioCache.action.SAVE_CACHE")) {
			String useFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
			// With no file name given, the save falls back to the current file. When
			// ONLY_IF_CHANGED is set, it saves only if there are unsaved changes.
			if((useFilename == null || useFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				useFilename = currentFilename;
			}
			boolean saveOnlyIfChanged = intent.getBooleanExtra("com.ixtatec.btslights.extra.ONLY_IF_CHANGED", false);
			if(!saveOnlyIfChanged || hasUnsavedChanges()) {
				saveCache(useFilename);
			}
			return START_NOT_STICKY;
		}
		if(action.equals("com.ixtatec.btslights.AudioCache.action.LOAD_CACHE")) {
			String useFilename = intent.getStringExtra("com.ixtatec.btslights.extra.FILENAME");
			// With no file name given, it reloads the current file. startLoad ignores the request
			// when that load is already running.
			if((useFilename == null || useFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				useFilename = currentFilename;
			}
			startLoad(useFilename);
			return START_NOT_STICKY;
		}
		if(action.equals("com.ixtatec.btslights.AudioCache.action.SET_ITEM")) {
			// Nothing to do
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again after all
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each bind returns a LocalBinder built around this instance, so bound clients call the public
	 * methods directly on the main thread.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}
}
