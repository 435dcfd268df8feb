/*
 * Before each test, a local HttpServer on a free port answers two paths with the same 12 bytes and
 * the host launches. The playlist's REMIX item is then pointed at that server and registered with
 * ShadowMediaPlayer, and a receiver records each cache broadcast by its suffix. Tests act through
 * the screen's context menu or direct service calls, then check broadcasts, cache items, the files
 * on disk and the player.
 */
package com.ixtatec.btslights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache downloads a track, keeps it in its cache file, and deletes it again. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Playlist index of the remix item; select passes it as the row.
	 */
	private static final int REMIX = 2;
	private static final byte[] WAV = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'};
	private static final String BROADCAST = "com.ixtatec.btslights.AudioCache.broadcast.";

	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;
	/**
	 * The last Accept header the server saw; reset to null to prove that a later step makes no
	 * request.
	 */
	private String accept;
	private AppHost host;
	private AudioCacheService cache;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Set before launch, so the app starts with external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url and base read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/audio/lights_remix.wav", "audio/wav");
		serve("/page.html", "text/html; charset=utf-8");
		server.start();
		host = AppHost.launch();
		cache = host.cacheService;
		// The shipped track, served from this test's port.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/lights_remix.wav";
		Playlist playlist = ReflectionHelpers.getField(host.activity, "playlist");
		playlist.itemAt(REMIX).url = url;
		// ShadowMediaPlayer needs info for each data source, and this URL differs from the one
		// AppHost registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(95000, 0));
		IntentFilter filter = new IntentFilter();
		// The filter must list CATEGORY_DEFAULT, or an intent carrying that category would not
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED"}) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the suffix, so the list holds DOWNLOADED, ERROR, DELETED or LOADED in
				// arrival order.
				broadcasts.add(intent.getAction().substring(BROADCAST.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, String type) {
		// Every request under path gets 200 with the fixed body and the given Content-Type; a path
		// under neither context gets the server's own 404.
		server.createContext(path, exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, WAV.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(WAV);
			}
		});
	}

	/** A caller of the screen's context menu picks group's entry for a row. */
	private void select(int group, int row) {
		// The row becomes the item id, and group selects the menu entry.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		host.activity.onContextItemSelected(item);
		host.run();
	}

	private void download(String from) {
		Intent intent = new Intent("com.ixtatec.btslights.AudioCache.action.DOWNLOAD", null, host.app,
				AudioCacheService.class);
		host.app.startService(intent.putExtra("com.ixtatec.btslights.extra.FROM_URI", from));
		host.run();
	}

	@Test
	public void downloadThenPlayKeepsTheTrackInTheCacheFile() throws Exception {
		// Group 11 must download the track and then play it.
		select(11, REMIX);

		assertEquals("audio/*", accept);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		CacheItem item = cache.getItem(url);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
		File file = new File(cache.getFilePath(url));
		assertArrayEquals(WAV, Files.readAllBytes(file.toPath()));
		// The screen finds the copy by its file name.
		assertEquals(file.getPath(), cache.getFilePath(item.filename));
		assertFalse(new File(file.getPath() + ".part").exists());
		// Autoplay: the service plays the downloaded track.
		assertEquals("Lights Remix", host.audioService.getCurrentItem().title);
		assertTrue(host.audioService.isPlaying());

		// The download was saved to audio_cache.dat; loaded again, the item is the same.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// With the registry entry cleared just above, setCurrentFile must load from disk: the item
		// stays absent until host.run delivers LOADED.
		cache.setCurrentFile("audio_cache.dat", false);
		assertFalse(cache.hasItem(url));
		host.run();
		assertTrue(broadcasts.contains("LOADED"));
		assertTrue(cache.hasFile(url));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(url).status);
		assertEquals(item.filename, cache.getItem(url).filename);

		// Download then play again: the copy in the cache plays, and the server is asked nothing.
		host.app.startService(new Intent(host.audioService.getStopAction(), null, host.app, AudioService.class));
		host.run();
		assertFalse(host.audioService.isPlaying());
		accept = null;
		// The same entry again: the cached copy plays with READY status, and accept stays null.
		select(11, REMIX);
		assertNull(accept);
		assertEquals(CacheItem.ItemStatus.READY, cache.getItem(url).status);
		assertTrue(host.audioService.isPlaying());
		// Nothing was downloaded, so the service is not left in the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedCopy() {
		// Group 12 must leave a downloaded copy; group 19 must delete it.
		select(12, REMIX);
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		select(19, REMIX);
		// runUntil polls until DELETED arrives, allowing up to 5 s.
		host.runUntil(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.hasFile(url));
		assertEquals(CacheItem.ItemStatus.READY, cache.getItem(url).status);
	}

	@Test
	public void theScreensOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() {
		// The file this screen kept its cache in before audio_cache.dat, written by the saver.
		String old = "http://localhost/old.wav";
		AudioCacheMap oldMap = new AudioCacheMap(null);
		oldMap.setStatus(old, CacheItem.ItemStatus.PAUSED);
		oldMap.setPosition(old, 1234);
		// The old map is registered under the old name so that AudioCacheSaver has it to write.
		AudioCacheService.registerCacheMap("Audio549703_cache.dat", oldMap);
		host.app.startService(new Intent(host.app, AudioCacheSaver.class)
				.putExtra("com.ixtatec.btslights.extra.FILENAME", "Audio549703_cache.dat"));
		host.run();
		File oldFile = host.app.getFileStreamPath("Audio549703_cache.dat");
		assertTrue(oldFile.exists());

		// The app starts again, in a new process.
		host = AppHost.launch();
		// The new host clears the static registry, so the old map is found only on disk; the test
		// waits until that file is deleted.
		host.runUntil(() -> !oldFile.exists());
		AudioCacheService service = host.cacheService;
		assertEquals(CacheItem.ItemStatus.PAUSED, service.getItem(old).status);
		assertEquals(1234, service.getItem(old).position);
		// The service's map is the one registered under audio_cache.dat, and the old name is no
		// longer registered.
		assertEquals(service.cache, AudioCacheService.getCacheMap("audio_cache.dat"));
		assertNull(AudioCacheService.getCacheMap("Audio549703_cache.dat"));
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio549703_cache.dat"));
	}

	@Test
	public void refusedOrMissingContentEndsInErrorWithNoFile() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// page.html answers 200 with text/html and missing.wav matches no context, so each must
		// end in exactly one ERROR.
		for (String from : new String[] {base + "/page.html", base + "/missing.wav"}) {
			broadcasts.clear();
			download(from);
			assertEquals(from, "[ERROR]", broadcasts.toString());
			assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(from).status);
		}
		// Neither a copy nor a partial file is left.
		assertArrayEquals(new String[0], new File(cache.cache.getDirectory()).list());
	}

	@Test
	public void offlineNothingIsDownloaded() {
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, queueDownload must refuse before starting the service or posting
		// a foreground notification.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(cache.queueDownload(url));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}
}
