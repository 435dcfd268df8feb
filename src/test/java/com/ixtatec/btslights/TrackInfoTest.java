/*
 * Tests the Track info action in a playlist row's context menu. Each test launches the app through
 * AppHost and selects a menu item of group 6 whose id is the row index. It then waits past the
 * progress dialog for an AlertDialog and checks which text sections it shows. Tags come from
 * ShadowMediaMetadataRetriever seeded for each data source, and live figures come from a
 * ShoutcastStub or a local HttpServer whose URL is written into the live row. A second Track info
 * within one test needs closeTrackInfo first.
 */
package com.ixtatec.btslights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ixtatec.btslights.stubs.ShoutcastStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** A row's Track info shows its tags, or a live stream's Shoutcast figures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The playlist index of the live-stream row. Tests overwrite its url to point at their own
	 * servers.
	 */
	private static final int LIVE = 3;
	private AppHost host;
	private AlertDialog dialog;

	@Before
	public void setUp() {
		host = AppHost.launch();
	}

	/** Taps Track info in a row's context menu: the progress dialog, then the info dialog. */
	private void showTrackInfo(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		host.activity.onContextItemSelected(item);
		// The progress dialog must already be showing before the host runs. The lambda passed to
		// runUntil is the condition that ends the wait: the latest dialog is a showing
		// AlertDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void closeTrackInfo() {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		// Android prepares a dialog on each showDialog, Robolectric only when it makes one.
		host.activity.removeDialog(2);
	}

	/** A section's text, or null when the dialog hides it. */
	private String shown(int id) {
		TextView text = dialog.findViewById(id);
		// A hidden section gives null, so assertShown takes null for any section that must stay
		// hidden.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private void assertShown(String title, String artist, String album, String year, String shoutcast,
			String description) {
		assertEquals(title, shown(R.id.title_text));
		assertEquals(artist, shown(R.id.artist_text));
		assertEquals(album, shown(R.id.album_text));
		assertEquals(year, shown(R.id.year_text));
		assertEquals(shoutcast, shown(R.id.shoutcast_text));
		assertEquals(description, shown(R.id.description_text));
	}

	private AudioItem row(int row) {
		// playlist is a private field of the activity, so it is read by reflection.
		Playlist playlist = ReflectionHelpers.getField(host.activity, "playlist");
		return playlist.itemAt(row);
	}

	/** A bundled file as the decoders know it: by its bytes, whichever descriptor opened it. */
	private static String bytesOf(FileDescriptor fd, long offset) {
		try {
			FileChannel file = new FileInputStream(fd).getChannel();
			// Reads from the offset to the end of the file, so an asset inside the APK is read
			// from its start offset. The int cast limits this to files under 2 GB. The CRC32 of
			// those bytes makes every descriptor opened on the same asset map to the same key.
			ByteBuffer bytes = ByteBuffer.allocate((int) (file.size() - offset));
			file.read(bytes, offset);
			CRC32 crc = new CRC32();
			crc.update(bytes.array());
			return "asset " + crc.getValue();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void bundledAndUrlTracksShowTheirTags() throws Exception {
		// File-descriptor data sources are now keyed by bytesOf's string. The asset DataSource
		// below is built from the same string, so metadata added for it reaches the retriever the
		// app opens on the asset.
		DataSource.setFileDescriptorTransform(TrackInfoTest::bytesOf);
		DataSource asset;
		try (AssetFileDescriptor intro = host.app.getAssets().openFd(
				"Audio549703/playlist_992203_869516_549703/lights_intro.wav")) {
			asset = DataSource.toDataSource(bytesOf(intro.getFileDescriptor(), intro.getStartOffset()));
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro Theme");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Lights");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Lights Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// The server's file names its artist only: the row's title stands in for the missing one.
		ShadowMediaMetadataRetriever.addMetadata(row(2).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Dusk");

		showTrackInfo(0);
		assertShown("Intro Theme", "The Lights Band", "Night Lights", "2019", null,
				"The opening theme, bundled with the app.");
		closeTrackInfo();
		showTrackInfo(2);
		assertShown("Lights Remix", "DJ Dusk", null, null, null, "A remix played from the server.");
	}

	@Test
	public void liveStreamShowsTheStandInsFigures() throws Exception {
		try (ShoutcastStub stub = new ShoutcastStub(0, "Night Lights, Part 2")) {
			Socket[] listeners = new Socket[3];
			for (int i = 0; i < listeners.length; i++) {
				listeners[i] = new Socket("localhost", stub.getPort());
				// Each socket requests the stream and reads one byte. That way the stub has
				// counted it before the next connects, and three joins make the peak 3.
				listeners[i].getOutputStream().write("GET /; HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				listeners[i].getInputStream().read();
			}
			listeners[0].close();
			// The stub drops a listener only when writing to it fails, so the count falls to 2
			// some time after the close. The peak stays 3.
			host.runUntil(() -> stub.getListeners() == 2);
			row(LIVE).url = stub.getStreamUrl();

			showTrackInfo(LIVE);
			// Two listening now (from one address), three at the peak.
			assertShown("Lights Radio\n\nNight Lights, Part 2", null, null, null,
					"Online\nListeners: 2 of 1\nPeak listeners: 3\nMaximum listeners: 32\nBitrate: 128 kbps",
					"Live stream");
			listeners[1].close();
			listeners[2].close();
		}
	}

	@Test
	public void infoThatCannotBeHadOpensTheDialogWithTheTitleAlone() throws Exception {
		// No server at all on the live stream's port.
		int port;
		// Binding port 0 and then closing the socket yields a port that was just free, so the
		// figures request should be refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		row(LIVE).url = "http://localhost:" + port + "/;";
		showTrackInfo(LIVE);
		assertShown("Lights Radio", null, null, null, null, "Live stream");
		closeTrackInfo();

		// A web server whose 7.html holds no figures.
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only 7.html is served, and its page holds no comma-separated figures. The dialog must
		// then fall back to the title alone, just as when no server answers.
		web.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>Stream moved</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		web.start();
		try {
			row(LIVE).url = "http://localhost:" + web.getAddress().getPort() + "/;";
			showTrackInfo(LIVE);
			assertShown("Lights Radio", null, null, null, null, "Live stream");
			closeTrackInfo();
		} finally {
			web.stop(0);
		}

		// A server's file that can't be read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(row(2).url),
				new IllegalArgumentException("no audio"));
		showTrackInfo(2);
		assertShown("Lights Remix", null, null, null, null, "A remix played from the server.");
	}
}
