/*
 * Owns the single MediaPlayer and the current playlist, and is driven two ways: start commands
 * carry PLAY, PAUSE, STOP, PREV and NEXT, and bound clients call the public methods directly. A
 * PLAY for a playlist the service doesn't hold is parked in pendingPlay. It is carried out when
 * the playlist manager calls onPlaylistLoaded, which reaches the service through the static
 * instance. Each track goes from playTrack to prepareAsync to onPrepared, then to onCompletion or
 * onError, and advance asks the Playlist which track follows. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it.
 */
package com.ixtatec.btslights;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: a bundled file from the playlist's assets
 * folder, an audio file on a server, or a live stream. Started with the actions below and bound
 * in this process through LocalBinder. Every change is broadcast through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String TAG = "AudioService";

	private static final String ACTION_PLAY = "com.ixtatec.btslights.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ixtatec.btslights.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ixtatec.btslights.audio.action.STOP";
	private static final String ACTION_PREV = "com.ixtatec.btslights.audio.action.PREV";
	private static final String ACTION_NEXT = "com.ixtatec.btslights.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.ixtatec.btslights.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ixtatec.btslights.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.ixtatec.btslights.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.ixtatec.btslights.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixtatec.btslights.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_STATE_CHANGED = "com.ixtatec.btslights.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixtatec.btslights.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixtatec.btslights.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixtatec.btslights.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixtatec.btslights.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.ixtatec.btslights.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixtatec.btslights.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.ixtatec.btslights.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixtatec.btslights.extra.ERROR_MESSAGE";

	/** The running service, for the playlist manager's static calls; null while none runs. */
	private static volatile AudioService instance;

	/** The track that a PLAY without a valid TRACK_INDEX starts. Reset to 0 by every caller after setPlaylist. */
	int startIndex;

	/**
	 * Main-looper handler: the hand-over in onPlaylistLoaded is posted here, so takePlaylist runs
	 * on the main thread, where the start commands also run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	/** Package-private so that a test host can act as the decoder (end a live stream). */
	MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Taken from each start command's PLAYER_TYPE extra, kept when the extra is absent, and sent
	 * with every state broadcast.
	 */
	private int playerType;
	/** A PLAY for a playlist that this service does not hold, kept until the manager loads it. */
	private Intent pendingPlay;

	/**
	 * Hands a playlist just loaded by Audio549703_PlaylistManager to the service. It may be called
	 * on the manager's worker thread, so the hand-over runs on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Read once, so the service seen here is the one posted to; with no running service the
		// playlist is not handed over.
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(playlist);
				}
			});
		}
	}

	/**
	 * An expanded playlist is handed over exactly as a newly loaded one is.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/** A PLAY waiting for this playlist plays now; a service holding no playlist takes it. */
	private void takePlaylist(Playlist loaded) {
		if (pendingPlay != null && loaded.playlistId != null
				&& loaded.playlistId.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
			Intent play = pendingPlay;
			pendingPlay = null;
			setPlaylist(loaded);
			play(play);
		} else if (playlist == null) {
			// Reached only while no playlist is held; a service holding one ignores other loaded
			// playlists that no PLAY waits for.
			setPlaylist(loaded);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// Ignored while Preparing or Stopped, so a pause never reaches an unprepared player.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREV.equals(action)) {
			// When previous reports true, the playlist's new current index is played.
			if (playlist.previous()) {
				playTrack(playlist.currentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// NEXT counts as a manual skip, so the playlist can treat it differently from a track
			// that finished (COMPLETED).
			advance(Playlist.AdvanceReason.MANUAL);
		}
		// START (com.ixtatec.btslights.audio.action.START) only starts the service.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY naming another playlist waits for it: the PLAYLIST_LOAD_INTENT asks the manager to
	 * load it, and onPlaylistLoaded plays it. The track is TRACK_INDEX, or the track of that TITLE
	 * when the index names another one, or startIndex. A paused current track resumes.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			// A newer PLAY for an unloaded playlist replaces any PLAY still waiting.
			pendingPlay = intent;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.w(TAG, "playlist load cancelled", e);
				}
			}
			return;
		}
		// With no playlist held and no playlist id given, there is nothing to play.
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		// Example: TRACK_INDEX 5 in a three-track playlist with TITLE "B" at index 1 plays index
		// 1; if no track is titled "B", the invalid 5 falls back to startIndex.
		if (title != null && (!playlist.isValidIndex(index) || !title.equals(playlist.itemAt(index).title))) {
			for (int i = 0; i < playlist.size(); i++) {
				if (title.equals(playlist.itemAt(i).title)) {
					index = i;
					break;
				}
			}
		}
		if (!playlist.isValidIndex(index)) {
			index = startIndex;
		}
		// A track already loaded, matched by URL, is not restarted: Preparing and Playing go on,
		// and only the index is updated.
		if (state != PlayerState.Stopped && AudioItem.isSame(playlist.itemAt(index), currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		// If itemAt gives no item here, as for an out-of-range startIndex, playTrack returns
		// without changing anything.
		playTrack(index);
	}

	private void playTrack(int index) {
		AudioItem item = playlist.itemAt(index);
		if (item == null) {
			return;
		}
		// Releasing first stops the old track, so only one MediaPlayer is held at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		// Index and item are updated before the broadcasts, so receivers that query the service
		// see the new track.
		send(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlayerState.Preparing);
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are the playlist's folder plus the file name, so folder "pl" and url
				// "a.mp3" open pl/a.mp3.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					player.setDataSource(fd);
				} else {
					// Before Android 7.0 there is no AssetFileDescriptor overload, so the offset
					// and length pick the asset's bytes out of the descriptor.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				// MediaPlayer has what it needs once setDataSource returns, so the descriptor can
				// be closed before preparing.
				fd.close();
			} else {
				player.setDataSource(item.url);
			}
			// Asynchronous, so a stream does not block the main thread; onPrepared starts
			// playback.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			Log.w(TAG, "cannot play " + item.url, e);
			fail();
		}
	}

	/** Goes on as the playlist's repeat and shuffle modes say; stops where they end playback. */
	private void advance(Playlist.AdvanceReason reason) {
		// A null playlist also stops playback.
		if (playlist != null && playlist.advance(reason)) {
			playTrack(playlist.currentIndex());
		} else {
			stopPlayback();
		}
	}

	private void stopPlayback() {
		releasePlayer();
		setState(PlayerState.Stopped);
		// Only a normal stop ends the service; fail leaves it running.
		stopSelf();
	}

	/** Stops, then reports the track that failed, so the message stays on the screen. */
	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.error_playing_track, getNowPlayingText())));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored so that AudioListAdapter can draw the current row's icon from the playlist.
			playlist.playerState = newState;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void send(Intent broadcast) {
		// LocalBroadcastManager matches categories, so receivers' filters must include
		// CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.COMPLETED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and skip to the next track.
		return true;
	}

	public PlayerState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the current state, so its rows show the player as it is.
			playlist.playerState = state;
		}
	}

	/** Drops a PLAY still waiting for its playlist: the caller has just taken over playback. */
	public void resetPlayback(boolean debug) {
		if (debug) {
			Log.d(TAG, "reset in state " + state + (pendingPlay != null ? ", dropping a waiting PLAY" : ""));
		}
		// debug only adds a log line; the waiting PLAY is dropped either way.
		pendingPlay = null;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private boolean isPrepared() {
		// Only in these states does the player have a position and a duration, so getPosition,
		// getDuration and seekTo check here first.
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** Milliseconds; -1 when unknown. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds; -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** A server's file or a live stream, as opposed to a bundled file. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** True from a track's start until playback stops. */
	public boolean hasTrack() {
		return state != PlayerState.Stopped;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			// The broadcast carries the requested position, not one read back from the player.
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		// The actions stay private constants; clients build their start intents through these
		// getters.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
