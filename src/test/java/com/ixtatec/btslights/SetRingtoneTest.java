/*
 * Sets a track as the default ringtone, notification sound or alarm sound from a row's context
 * menu, through permission steps, storage and phone checks, and the media store entry that
 * results. setUp mounts external storage, launches the screen and records the local SET and ERROR
 * broadcasts. select() calls onContextItemSelected with the group for the sound kind and the item
 * id for the row. The steps come in order: write-settings access (rationale dialog, then the
 * system screen), then the storage permission, then the copy. Results are read back as
 * RingtoneManager's default uri and the media store row's columns and bytes.
 */
package com.ixtatec.btslights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** A track becomes the default ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Broadcast actions listened for, both matched together with CATEGORY_DEFAULT in setUp.
	 */
	private static final String SET = "com.ixtatec.btslights.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.ixtatec.btslights.SetRingtoneService.ERROR";
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private final List<String> broadcasts = new ArrayList<>();
	private AppHost host;

	@Before
	public void setUp() {
		// Storage is mounted before launch; the refusal test later removes it to reach the
		// no-storage path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = AppHost.launch();
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Taps a row's context menu entry: group 1 ringtone, 2 notification sound, 3 alarm sound. */
	private void select(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		host.activity.onContextItemSelected(item);
		host.run();
	}

	private void clickLatestDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.run();
	}

	private ShadowActivity screen() {
		return shadowOf(host.activity);
	}

	private Uri defaultSound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	/** Write-settings access, as the system screen grants or refuses it (app op WRITE_SETTINGS). */
	private void writeSettings(int mode) {
		// Sets the app op for this uid and package on the shadow AppOpsManager; that mode is the
		// write-settings access the app sees.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), mode);
	}

	/** One column of the media store row at uri. */
	private String column(Uri uri, String name) {
		// The row must exist (moveToFirst is true); try-with-resources closes the cursor.
		try (Cursor cursor = host.app.getContentResolver().query(uri, new String[]{name}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			return cursor.getString(0);
		}
	}

	/** The public folder and the name of the media store entry at uri. */
	private String path(Uri uri) {
		// RELATIVE_PATH ends in a slash, so for the alarm, "Alarms/" and "lights_intro.wav" join
		// to "Alarms/lights_intro.wav".
		return column(uri, MediaStore.MediaColumns.RELATIVE_PATH) + column(uri, MediaStore.MediaColumns.DISPLAY_NAME);
	}

	private byte[] read(Uri uri) throws Exception {
		return ByteStreams.toByteArray(host.app.getContentResolver().openInputStream(uri));
	}

	@Test
	public void bundledTrackBecomesDefaultAlarmThroughThePermissionSteps() throws Exception {
		// MODE_ERRORED means no write-settings access, so asking for the alarm sound on row 0
		// first shows the rationale.
		writeSettings(AppOpsManager.MODE_ERRORED);
		select(3, 0);
		// No write-settings access yet: the rationale, then the system screen with request code 50.
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		Intent settings = screen().getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// Access is granted before the result comes back, so the activity finds it held and goes
		// on to ask for storage.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		screen().receiveResult(settings, Activity.RESULT_OK, null);
		// Then the storage permission, asked with request code 3.
		assertEquals(3, screen().getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED; the refusal test passes -1,
		// PERMISSION_DENIED.
		host.activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{0});
		host.run();

		// Exactly one SET broadcast, and only the alarm default changes; the ringtone default
		// stays null.
		assertEquals(1, broadcasts.size());
		assertEquals(SET, broadcasts.get(0));
		Uri alarm = defaultSound(RingtoneManager.TYPE_ALARM);
		// The new entry lies under the external audio content uri, is flagged IS_ALARM "1", has
		// the track title and the Alarms folder, and holds the bundled asset's bytes.
		assertTrue(alarm.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		assertEquals("1", column(alarm, MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals("Lights Intro", column(alarm, MediaStore.MediaColumns.TITLE));
		assertEquals("Alarms/lights_intro.wav", path(alarm));
		assertArrayEquals(ByteStreams.toByteArray(host.app.getAssets().open(
				"Audio549703/playlist_992203_869516_549703/lights_intro.wav")), read(alarm));
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusedPermissionSetsNothing() {
		// Write-settings access not given on the system screen: the storage step never comes.
		writeSettings(AppOpsManager.MODE_ERRORED);
		select(3, 0);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// When the system screen returns cancelled with access still refused, no permission is
		// requested at all.
		screen().receiveResult(screen().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(screen().getLastRequestedPermission());
		// Write-settings access held, storage refused.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		select(2, 0);
		// Here the request code matches the group: 2 for the notification sound, as 3 was for the
		// alarm.
		assertEquals(2, screen().getLastRequestedPermission().requestCode);
		host.activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
		host.run();

		assertTrue(broadcasts.isEmpty());
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refusalsShowToastsAndStartNothing() {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Row 3 is the live stream, so the alarm choice shows a toast and nothing starts.
		select(3, 3);
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		// Removed storage stops the notification choice, and a device without a phone type stops
		// the ringtone choice, each with its own toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals("No storage is available to set the notification sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals("This device cannot make calls, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

		assertTrue(broadcasts.isEmpty());
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void urlTrackIsFetchedOverHttpOrReportsError() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		// No server: ERROR, the new media store entry dropped, nothing set.
		select(2, 2);
		assertEquals(ERROR, broadcasts.get(0));
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		// A null projection queries every external audio entry, and the count is zero.
		try (Cursor entries = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null)) {
			assertEquals(0, entries.getCount());
		}

		// The server listens on the host and port of row 2's address and serves its path with a
		// short body, so the copy can be compared byte for byte.
		byte[] body = {'R', 'I', 'F', 'F', 1, 2, 3};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
		server.createContext("/audio/lights_remix.wav", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			select(2, 2);
		} finally {
			// Stopped in finally, so the port is freed even if select throws.
			server.stop(0);
		}
		// The second broadcast is SET. The notification entry is flagged, lies in the
		// Notifications folder and holds exactly the served bytes.
		assertEquals(SET, broadcasts.get(1));
		Uri notification = defaultSound(RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("1", column(notification, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals("Notifications/lights_remix.wav", path(notification));
		assertArrayEquals(body, read(notification));
	}
}
