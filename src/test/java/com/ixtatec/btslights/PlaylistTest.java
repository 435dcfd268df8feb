/*
 * Tests Playlist on its own and through Audio549703_PlaylistManager. shipped() builds the
 * four-track list from resource arrays as the screen does, and walk() records the indices that
 * advance() lands on. handle() makes the manager once per test, registers a local receiver that
 * collects its broadcasts, and calls onHandleIntent directly, so each action finishes before
 * handle() returns. lastBroadcast() then delivers the broadcasts and reduces the last one to its
 * name and status. The last test runs a refresh from the screen through the manager and checks
 * that the screen, the service and the saved file all take the result.
 */
package com.ixtatec.btslights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist, its play order, and its way through Audio549703_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of both action and broadcast names; EXTRA differs from it, lacking the Audio549703
	 * segment, and each must match the manager's names exactly.
	 */
	private static final String MANAGER = "com.ixtatec.btslights.Audio549703.PlaylistManager.";
	private static final String EXTRA = "com.ixtatec.btslights.PlaylistManager.extra.";
	private static final String FILE = "Audio549703_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	/** The shipped playlist, built as the screen builds it. */
	private Playlist shipped(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		Resources res = app.getResources();
		Playlist.Builder builder = new Playlist.Builder(app);
		// Asset folder of the bundled files, read as a DIRECTORY source.
		builder.path = "Audio549703/playlist_992203_869516_549703";
		builder.sourceType = Playlist.Builder.BuilderSource.DIRECTORY;
		builder.setTracks(res.getStringArray(R.array.Audio549703_track_files),
				res.getStringArray(R.array.Audio549703_track_titles),
				res.getStringArray(R.array.Audio549703_track_descriptions),
				res.getStringArray(R.array.Audio549703_track_types));
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		builder.ownerClass = Audio549703.class.getName();
		return builder.build();
	}

	/**
	 * Stops when advance returns false or after six steps, so a wrapping mode cannot loop forever.
	 * With repeat OFF from index -1 it returns [0, 1, 2, 3]; the next advance returns false and
	 * leaves the index at 3.
	 */
	private List<Integer> walk(Playlist pl, Playlist.AdvanceReason reason) {
		List<Integer> seen = new ArrayList<>();
		while (seen.size() < 6 && pl.advance(reason)) {
			seen.add(pl.currentIndex());
		}
		return seen;
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist pl = shipped(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(4, pl.size());
		assertEquals("lights_intro.wav", pl.urlAt(0));
		assertTrue(pl.itemAt(3).stream.isLive());
		// A new playlist has no current track (-1), so the first advance lands on 0.
		assertEquals(-1, pl.currentIndex());
		// OFF: from no track through the list once, then stop on the last one.
		assertEquals(Arrays.asList(0, 1, 2, 3), walk(pl, Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, pl.currentIndex());
		pl.setCurrentIndex(0);
		// With OFF, previous at index 0 returns false and the index stays at 0.
		assertFalse(pl.previous());
		assertEquals(0, pl.currentIndex());

		// ALL_TRACKS wraps both ways.
		pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: previous from 0 lands on 3, and a completed advance from 3
		// lands on 0.
		assertTrue(pl.previous());
		assertEquals(3, pl.currentIndex());
		assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, pl.currentIndex());

		// ONE_TRACK repeats a finished track, but next still moves on and stops at the end.
		pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		pl.setCurrentIndex(2);
		// ONE_TRACK keeps index 2 on COMPLETED. MANUAL moves to 3, and the next MANUAL advance
		// returns false, so walk returns [3].
		assertTrue(pl.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, pl.currentIndex());
		assertEquals(Arrays.asList(3), walk(pl, Playlist.AdvanceReason.MANUAL));
		assertTrue(pl.isCurrent(3));
		// An index past the end gives null rather than an exception.
		assertNull(pl.itemAt(4));
	}

	@Test
	public void shuffleModePlaysEachTrackOnceInTheShuffleOrder() {
		// The screen sets SHUFFLE on a loaded playlist without shuffling it: the order is made then.
		Playlist pl = shipped(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// The first advance follows the shuffle order, and every track plays once: the indices
		// played equal shuffleOrder, and sorted they are 0 to 3.
		List<Integer> played = walk(pl, Playlist.AdvanceReason.COMPLETED);
		assertEquals(pl.shuffleOrder, played);
		List<Integer> sorted = new ArrayList<>(played);
		sorted.sort(null);
		assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
		// previous from the last shuffled track goes back to the third one played (played.get(2)),
		// not to the index one lower.
		assertTrue(pl.previous());
		assertEquals(played.get(2), Integer.valueOf(pl.currentIndex()));

		pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// shuffle() makes a new order. Under ALL_TRACKS, advancing from its last entry wraps to
		// its first.
		pl.shuffle();
		pl.setCurrentIndex(pl.shuffleOrder.get(3));
		assertTrue(pl.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(pl.shuffleOrder.get(0), Integer.valueOf(pl.currentIndex()));
	}

	@Test
	public void matchesTheSamePlaylistWhateverItsModesAndPosition() {
		// matches ignores shuffle mode, repeat mode and current index. Removing an item, or a
		// different folder, makes it false, and null gives false.
		Playlist a = shipped(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist b = shipped(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		b.setCurrentIndex(2);
		assertTrue(a.matches(b));
		assertFalse(a.matches(null));
		b.items.remove(3);
		assertFalse(a.matches(b));
		Playlist c = shipped(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		c.folder = "Audio549703";
		assertFalse(a.matches(c));
	}

	@Test
	public void folderEntryExpandsToItsAudioFilesAndCancelStopsTheBuild() {
		// The four arrays pair by index. The folder entry expands to its two audio files, and
		// "*_*.WAV" matches "lights_intro.wav" despite the case. Each expanded title is the
		// template filled with the file name minus its extension ("Track lights_outro"), and both
		// expanded files take the description "Bundled". The url entry keeps its own title "A",
		// for three items in all.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", app);
		builder.baseFolder = "Audio549703";
		builder.titleTemplate = "Track %s";
		builder.fileTemplate = "*_*.WAV";
		builder.typeTemplate = "file";
		Playlist pl = builder.addEntries(new String[] {"playlist_992203_869516_549703", "http://localhost:8001/a.wav"},
				new String[] {"", "A"}, new String[] {"Bundled", ""}, new String[] {"folder", "url"}).build();
		assertEquals(3, pl.size());
		assertEquals("playlist_992203_869516_549703/lights_intro.wav", pl.urlAt(0));
		assertEquals("Track lights_outro", pl.itemAt(1).title);
		assertEquals("Bundled", pl.itemAt(1).description);
		assertTrue(pl.itemAt(1).isAsset());
		assertEquals("A", pl.itemAt(2).title);

		builder.cancel();
		// After cancel(), build() returns null, and isExpandable reports false for the app.
		assertNull(builder.build());
		assertFalse(Playlist.isExpandable(app));
	}

	/**
	 * Kept across handle() calls within a test; JUnit makes a new test instance for each test, so
	 * every test starts with no manager and no collected broadcasts.
	 */
	private Audio549703_PlaylistManager manager;
	private final List<Intent> broadcasts = new ArrayList<>();

	private void handle(String action, String filename) {
		if (manager == null) {
			// create() runs onCreate only, and onHandleIntent is then called on the test thread.
			manager = Robolectric.buildService(Audio549703_PlaylistManager.class).create().get();
			IntentFilter filter = new IntentFilter();
			// An intent's categories must all appear in the filter, so broadcasts carrying
			// CATEGORY_DEFAULT match only because it is added here.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(MANAGER + "broadcast." + name);
			}
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					broadcasts.add(intent);
				}
			}, filter);
		}
		Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio549703_PlaylistManager.class);
		manager.onHandleIntent(intent.putExtra(EXTRA + "FILENAME", filename));
	}

	/** Delivers the broadcasts (a screen left by an earlier test may act on them too). */
	private String lastBroadcast() {
		shadowOf(Looper.getMainLooper()).idle();
		// The last broadcast collected; at least one must have arrived.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		String status = last.getStringExtra(EXTRA + "STATUS");
		// For example, the action ending in broadcast.PLAYLIST_NOT_LOADED with status STALE gives
		// "PLAYLIST_NOT_LOADED STALE", and with no status just the name.
		return last.getAction().substring(MANAGER.length() + "broadcast.".length()) + (status != null ? " " + status : "");
	}

	@Test
	public void savedPlaylistLoadsBackUntilItIsStale() throws Exception {
		Playlist saved = shipped(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
		Audio549703_PlaylistManager.setLastPlaylist(saved);
		handle("SAVE", FILE);
		assertEquals("PLAYLIST_SAVED", lastBroadcast());

		// The manager's last playlist is cleared before LOAD, so what comes back can only come
		// from the file.
		Audio549703_PlaylistManager.setLastPlaylist(null);
		handle("LOAD", FILE);
		assertEquals(PlaylistStatus.FRESH, Audio549703_PlaylistManager.readStatus(app));
		Playlist loaded = Audio549703_PlaylistManager.getLastPlaylist();
		assertNotSame(saved, loaded);
		assertTrue(loaded.matches(saved));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
		// The loaded list keeps the repeat mode and source it was saved with. Its fileTemplate
		// reads "*.wav" though shipped() never sets one, and the current index is not kept.
		assertEquals("*.wav", loaded.fileTemplate);
		assertEquals(-1, loaded.currentIndex());
		assertEquals("PLAYLIST_LOADED", lastBroadcast());

		// Saved two days ago: older than the default day, so not loaded.
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// saved is in milliseconds; 2 × 86400000 is two days, past the one-day limit. The load is
		// refused as STALE, and the last playlist is still the earlier object.
		json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		handle("LOAD", FILE);
		assertSame(loaded, Audio549703_PlaylistManager.getLastPlaylist());
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

		// A file that holds no playlist is a load error.
		Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		// Text that is not JSON gives ERROR_LOADING; a deleted file gives NOT_FOUND.
		handle("LOAD", FILE);
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());

		assertTrue(file.delete());
		handle("LOAD", FILE);
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
	}

	@Test
	public void screenShowsThePlaylistTheManagerExpanded() {
		AppHost host = AppHost.launch();
		RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		// The adapter and the service hold the same Playlist object that the screen built.
		Playlist built = ((AudioListAdapter) list.getAdapter()).playlist;
		assertSame(built, host.audioService.getPlaylist());

		// Refresh: EXPAND (saving after) through the manager, whose broadcast reaches the screen.
		// A service that holds no playlist takes the expanded one from the manager.
		host.audioService.setPlaylist(null);
		// Refresh goes through the options handler. The manager expands and saves, the screen
		// swaps in the expanded list, and the service, holding none, takes it. The status is SAVED
		// and the file exists.
		host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		Playlist expanded = Audio549703_PlaylistManager.getLastPlaylist();
		assertNotSame(built, expanded);
		assertSame(expanded, ((AudioListAdapter) list.getAdapter()).playlist);
		assertEquals(4, list.getAdapter().getItemCount());
		assertTrue(expanded.matches(built));
		assertSame(expanded, host.audioService.getPlaylist());
		assertEquals(PlaylistStatus.SAVED, Audio549703_PlaylistManager.readStatus(app));
		assertTrue(app.getFileStreamPath(FILE).exists());
		// Pause, stop and destroy end the screen, so it does not react to broadcasts from later
		// tests.
		host.controller.pause().stop().destroy();
	}
}
