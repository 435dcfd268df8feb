/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts that carry a status
 * name, filename and/or playlist id. A load reads a stored playlist through
 * Playlist.PlaylistLoader and rejects it if it is older than the requested age. An expand builds a
 * new playlist from the one held in the static lastPlaylist plus four string-array resources, and
 * a save writes lastPlaylist (or a just-expanded playlist) to a private app file. Every status
 * change goes through setStatus, which also persists it so other components can poll it with the
 * static readStatus helpers. Cancel requests are handled in onStartCommand on the main thread,
 * marking the active loader or builder cancelled so the worker sees it once its current step
 * returns.
 */
package com.ixtatec.btslights;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549703_PlaylistManager extends IntentService {
	
	/**
	 * SharedPreferences file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.ixtatec.btslights.Audio549703.PlaylistManager";
	
	/**
	 * Command actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.ixtatec.btslights.Audio549703.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixtatec.btslights.Audio549703.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixtatec.btslights.Audio549703.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixtatec.btslights.Audio549703.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.ixtatec.btslights.Audio549703.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.ixtatec.btslights.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtatec.btslights.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixtatec.btslights.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixtatec.btslights.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixtatec.btslights.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixtatec.btslights.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtatec.btslights.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtatec.btslights.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtatec.btslights.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Default max age for a LOAD intent without the extra; createLoadIntent passes 0 instead,
	 * which disables the age check.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the operation the worker is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so it outlives a stopped service instance while the process lives; EXPAND and SAVE
	 * act on it, so one of them fails unless a LOAD or EXPAND has already set it in this process.
	 */
	static private Playlist lastPlaylist;				// Playlist: Currently loaded playlist (object in memory)
	
	/**
	 * Set by CANCEL in onStartCommand; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	// Static methods.
	
	public static String getActionPrefix() {
		return "com.ixtatec.btslights.Audio549703.PlaylistManager.";
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio549703_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The age check in loadPlaylist only applies when maxAgeMillis > 0, so 0 keeps any stored
		// playlist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// accept any age
		return intent;
	}
	
	/**
	 * Uses the persisted status, so it reflects the last value written by any instance, not only a
	 * running one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String enumKey = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(enumKey);
		}
		return result;
	}
	
	// Constructor.

	public Audio549703_PlaylistManager() {
		super("Audio549703_PlaylistManager");
	}

	// Lifecycle hooks.

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, since every branch of onHandleIntent ends in a
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still loading or saving is marked cancelled, except while the service status is
		// SAVING, when its state is left as is.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null) &&
				((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING)
						|| (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))
				) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A builder still started or building is told to cancel.
		if ((builder != null) &&
				((builder.source == Playlist.PlaylistBuilder.BuilderSource.STARTED)
						|| (builder.source == Playlist.PlaylistBuilder.BuilderSource.BUILDING))
				) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	// IntentService methods.

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Handle command inside the service, with Intents.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted first so isLoadingOrExpanding reports true while the load runs.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes precedence over whatever loadPlaylist returned or set,
				// replacing its status with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (pl != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so a receiver calling getLastPlaylist sees the
					// new playlist.
					lastPlaylist = pl;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once so the source stays fixed even if lastPlaylist is reassigned later.
			final Playlist fromPl = lastPlaylist;
			if (fromPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = fromPl.playlistId;
			// Resource ids default to 0 when the extra is absent.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes the empty-string test: with the flag true, doSave is
			// true and savePlaylist then reports ERROR_SAVING.
			final boolean doSave = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPl = null;
			// A cancel that arrived before this point stops the expand before any builder is
			// created.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fromPl.playlistId);
				return;
			}
			else if (fromPl != null) {
				Resources res = getResources();
				if (res != null) {
					builder = new Playlist.PlaylistBuilder(fromPl.playlistId, fromPl.context);
					if (builder != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						final Playlist.PlaylistBuilder currentBuilder = builder;
						// The base folder and templates are copied from the source playlist before
						// the resource entries are added and build() makes the expanded playlist.
						currentBuilder.baseFolder = fromPl.baseFolder;
						currentBuilder.titleTemplate = fromPl.titleTemplate;
						currentBuilder.fileTemplate = fromPl.fileTemplate;
						currentBuilder.typeTemplate = fromPl.typeTemplate;
						expandedPl = currentBuilder.addEntries(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel from onStartCommand may land while build() runs; it wins over a non-null
			// result.
			if ((builder != null) && builder.isCancelled()) {	// Check again after building.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before lastPlaylist is replaced and
				// EXPANDED is broadcast.
				AudioService.onPlaylistExpanded(expandedPl);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				lastPlaylist = expandedPl;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPl.playlistId);
				broadcastManager.sendBroadcast(broadcast);
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED and then
				// SAVED or ERROR, and the status moves on from EXPANDED to SAVING.
				if (doSave) {
					savePlaylist(expandedPl, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever lastPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist fromPl = lastPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(fromPl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// (no current operation)
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running operation instead of waiting behind it.
		if (intent != null) {
			// Handle the command immediately, onStartCommand.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, which does nothing
		// further for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Functional methods.
	
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance's broadcasts; the preference copy serves readStatus
		// callers.
		this.status = status;
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Load the playlist last saved to given filename.
	 * Return the Playlist if it exists and was loaded, or null otherwise.
	 * If a stale playlist was loaded, the status is set to STALE.
	 * If the playlist was not found, the status is set to NOT_FOUND.
	 * If some other error occurred, the status is set to ERROR_LOADING.
	 * @param filename Filename to load from.
	 * @param maxAgeMillis If > 0, a time period in milli-secs, before which any previously stored data is too old to use.
	 * @return The loaded Playlist, or null on any error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Load an exisisting stored playlist, but only if it was saved recently enough (e.g. for the last day).
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				// timeNow is taken before loading, so the load's own duration does not count
				// toward the playlist's age.
				loader.load(this, filename);
				// If cancelled or failed, give up.
				if (loader.isCancelled() ||
						(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
						) {
					// A failed load reports ERROR_LOADING; the caller reports a cancelled one.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: loadedAt one hour before timeNow gives 3600000 ms, under the 86400000
				// default, so the playlist is fresh; a negative age (loadedAt after timeNow)
				// counts as stale.
				long ageMillis = timeNow - loader.loadedAt;
				if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					// Playlist was too old: Return null.
					// (Still an 'error', but not necessarily a fatal one.)
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The playlist was succesfully loaded.
				playlist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				// Update the initial media in the AudioService.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist fromPl, String toFilename) {
		// Empty or null filename and null playlist are rejected before anything is opened.
		if ((fromPl == null) || (toFilename == null) || "".equals(toFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist for writing and is stored in the field so a cancel can
		// reach it.
		loader = new Playlist.PlaylistLoader(fromPl);
		if (loader == null) {
			return;
		}
		final Playlist.PlaylistLoader saver = loader;
		try {
			DataOutputStream out = null;
			try {
				saver.state = Playlist.PlaylistLoader.LoaderState.SAVING;
				// MODE_PRIVATE creates or overwrites the file in the app's internal storage.
				out =
						new DataOutputStream(new BufferedOutputStream(openFileOutput(toFilename, Context.MODE_PRIVATE)));
				saver.write(out);
				saver.state = Playlist.PlaylistLoader.LoaderState.DONE;
			} catch (IOException e) {
				// Rethrown so the outer catch reports the failure after the finally block has
				// closed the stream.
				saver.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				throw e;
			}
			finally {
				// Nested finally closes the stream even if flush throws; an IOException from
				// either reaches the outer catch.
				if (out != null) {
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFilename, null);
			return;
		}
		// Reached only when the write, flush and close all succeeded.
		setStatus(PlaylistStatus.SAVED);
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, toFilename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Send an ERROR broadcast intent for the current status, with the given filename and/or playlist ID, for reference.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status is read from the field, so each caller sets it before calling this.
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
}
