/*
 * Drives the launched screen with row taps, button clicks, menu items, seek bar drags and
 * simulated time, then checks that AudioService, its playlist and the controls agree. Each helper
 * acts on host.activity and then calls host.run(), so every assertion comes after that step.
 * passTime moves only the main looper's clock, and that clock is what advances playback, fires the
 * blink and ends the short bundled tracks. assertScreenPlays and assertScreenStopped group the
 * checks that must hold together. In the shipped list, rows 0 and 1 are bundled tracks, row 2 is
 * streamed from a server and row 3 is a live stream.
 */
package com.ixtatec.btslights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

/** Playing, controlling and going on at a track's end, from the screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The AppHost built by launch() before each test; service is its audioService, so assertions
	 * and player shadows act on the same service the screen uses.
	 */
	private AppHost host;
	private AudioService service;

	@Before
	public void launch() {
		host = AppHost.launch();
		service = host.audioService;
	}

	/**
	 * The row must be laid out: findViewHolderForAdapterPosition returns null for a row with no
	 * view holder, and the click would then throw.
	 */
	private void tapRow(int row) {
		host.activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.run();
	}

	private void click(int id) {
		host.activity.findViewById(id).performClick();
		host.run();
	}

	/**
	 * Clicks the options menu item through the Robolectric shadow, so the activity handles it as
	 * it would a real press.
	 */
	private void menu(int id) {
		shadowOf(host.activity).clickMenuItem(id);
		host.run();
	}

	/**
	 * Idles the main looper for the given simulated time, so delayed callbacks due within it run
	 * (position updates, the blink, a bundled track's end); no real time passes.
	 */
	private void passTime(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private String text(int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	/**
	 * The title has to match on the service's current item and on the title view. Only pause may
	 * show, and the playlist's playerState must follow the service's state.
	 */
	private void assertScreenPlays(String title) {
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, host.activity.findViewById(R.id.play).getVisibility());
		assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
	}

	/**
	 * Stopping also resets the shown current time to 0:00, not just the buttons.
	 */
	private void assertScreenStopped() {
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, host.activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void tapOnRowPlaysTrackAndControlsFollowIt() {
		// Row 2 streams from a server; its total time of 1:35 is 95000 ms shown as minutes and
		// zero-padded seconds.
		tapRow(2);
		assertScreenPlays("Lights Remix");
		assertTrue(service.isStreaming());
		assertEquals("1:35", text(R.id.time_total));
		passTime(2500);
		SeekBar seekBar = host.activity.findViewById(R.id.seekbar);
		// After 2500 ms the bar is at 2000 or more, and the time reads 0:02 because it is cut down
		// to whole seconds.
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		// A drag on the seek bar moves the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		host.run();
		// The listener seeks only because fromUser is true; the player then sits at 61000 ms,
		// shown as 1:01.
		assertEquals(61000, service.getPosition());
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void pausePlayNextAndStopActOnServiceAndScreen() {
		tapRow(0);
		// 200 ms of play puts the position past zero, so resuming at the kept position can be told
		// apart from a restart.
		passTime(200);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
		// The paused position is kept to prove that neither the blink nor the resume loses it.
		int position = service.getPosition();
		// A paused track's time blinks.
		passTime(500);
		// 500 ms in, the time view is in the hidden half of the blink, and the position has not
		// moved, so the player stayed paused.
		assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.time_current).getVisibility());
		assertEquals(position, service.getPosition());
		// Leaving the screen stops the blinking; coming back starts it again.
		PeriodicTask blink = ReflectionHelpers.getField(host.activity, "blinkTask");
		// blinkTask is read by reflection as a PeriodicTask. Pausing and stopping the activity
		// must remove its runnable from its handler, and starting and resuming must post it again.
		host.controller.pause().stop();
		assertFalse(blink.handler.hasCallbacks(blink.runnable));
		host.controller.start().resume();
		host.run();
		assertTrue(blink.handler.hasCallbacks(blink.runnable));

		// Play resumes the paused track where it was, rather than starting it again.
		click(R.id.play);
		assertScreenPlays("Lights Intro");
		// The check uses >= because playback may move on from the kept position before it runs; a
		// restart from zero would still fail it.
		assertTrue(service.getPosition() >= position);
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.time_current).getVisibility());

		// In sequential order, next from row 0 goes to row 1, Lights Outro, and prev comes back to
		// row 0.
		click(R.id.next);
		assertScreenPlays("Lights Outro");
		click(R.id.prev);
		assertScreenPlays("Lights Intro");

		menu(R.id.stop);
		assertScreenStopped();
		// After stop the title view is blank, not the last track's title.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void trackEndGoesOnByRepeatAllAndStopsAtListEndWithRepeatOff() {
		// Repeat all is set first; row 1 (Lights Outro) ends within 600 ms and play moves on to
		// row 2.
		menu(R.id.repeat_mode_all);
		tapRow(1);
		passTime(600);
		assertScreenPlays("Lights Remix");
		// The last track, the live stream, ends (its server closes it): repeat all starts over.
		tapRow(3);
		// The live stream reports a duration of -1, so passing time never ends it; only the
		// completion listener call does. With repeat all, that wraps to row 0.
		assertEquals(-1, service.getDuration());
		shadowOf(service.player).invokeCompletionListener();
		host.run();
		assertScreenPlays("Lights Intro");

		// With repeat off, a bundled track still ends and moves on (Intro to Outro), but
		// completion of the last row now stops play instead of wrapping.
		menu(R.id.repeat_mode_off);
		passTime(600);
		assertScreenPlays("Lights Outro");
		tapRow(3);
		shadowOf(service.player).invokeCompletionListener();
		host.run();
		assertScreenStopped();
	}

	@Test
	public void shuffleAndRepeatButtonsStoreTheirModesApplyThemAndTintTheirIcons() {
		tapRow(0);
		// Modes are stored in the preferences named after the activity class, under PLAYLIST_MODE
		// and REPEAT_MODE, as enum names.
		SharedPreferences prefs = host.app.getSharedPreferences("com.ixtatec.btslights.AudioActivity", 0);
		ImageView shuffle = host.activity.findViewById(R.id.indicator_shuffle);
		ImageView pause = host.activity.findViewById(R.id.pause);
		// While shuffle is off its icon's filter differs from the pause button's; once on, it
		// takes the same filter. The tint marks the active mode.
		assertNotEquals(pause.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Turning shuffle on builds shuffleOrder at once, with one entry for each of the four
		// tracks.
		assertEquals(4, service.getPlaylist().shuffleOrder.size());
		assertEquals(pause.getColorFilter(), shuffle.getColorFilter());

		// Repeat goes off, one track, all tracks, off; one track plays the ended track again.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Under ONE_TRACK, Lights Intro ends within 600 ms and starts again instead of moving on
		// to Lights Outro.
		passTime(600);
		assertScreenPlays("Lights Intro");
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void playbackErrorsStopAndShowTheirMessage() {
		// The exception is tied to row 2's data source, so setting that track up throws
		// IOException. The service stops, and the title view shows the failure with the track's
		// title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8001/audio/lights_remix.wav"),
				new IOException("connection refused"));
		tapRow(2);
		assertScreenStopped();
		assertEquals("Unable to play Lights Remix", text(R.id.track_title));

		tapRow(3);
		assertScreenPlays("Lights Radio");
		// An error reported while the live stream is playing, through the error listener, ends the
		// same way as a failed start.
		shadowOf(service.player).invokeErrorListener(1, -1004);
		host.run();
		assertScreenStopped();
		assertEquals("Unable to play Lights Radio", text(R.id.track_title));
	}

	@Test
	public void playForAPlaylistNotHeldLoadsItThroughTheManagerFirst() {
		Playlist playlist = service.getPlaylist();
		// SAVE writes the playlist held by the manager, so the file holds a playlist whose id
		// matches the one the play intent names.
		Audio549703_PlaylistManager.setLastPlaylist(playlist);
		host.app.startService(new Intent("com.ixtatec.btslights.Audio549703.PlaylistManager.action.SAVE", null,
				host.app, Audio549703_PlaylistManager.class)
				.putExtra("com.ixtatec.btslights.PlaylistManager.extra.FILENAME", "Audio549703_playlist.json"));
		host.run();
		// A service started afresh holds no playlist when a download's autoplay intent arrives.
		service.setPlaylist(null);
		// The load intent names the saved file. Wrapped in a PendingIntent, it lets the service
		// have the manager load the playlist before playing.
		Intent load = Audio549703_PlaylistManager.createLoadIntent(host.app, "Audio549703_playlist.json");
		// With no playlist held, the service can play index 2 only through the load intent. After
		// host.run() it is playing row 2 of the loaded list, under the same playlist id.
		host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.ixtatec.btslights.extra.TRACK_INDEX", 2)
				.putExtra("com.ixtatec.btslights.extra.PLAYLIST_ID", playlist.playlistId)
				.putExtra("com.ixtatec.btslights.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(host.app, 1, load, 0)));
		host.run();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
		assertEquals("Lights Remix", service.getCurrentItem().title);
	}
}
