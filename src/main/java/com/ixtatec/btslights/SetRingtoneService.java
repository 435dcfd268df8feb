/*
 * Each intent is handled on the IntentService's worker thread, one at a time. The sound type picks
 * a public folder and a media store flag column, and the track's file name gives the fallback
 * title and the MIME type. One of two storage paths then writes the bytes and yields a content
 * Uri: from Android 10 the row is inserted first and the track streamed into it, and before that
 * the file is written first and the row inserted after it. Only a non-null Uri reaches
 * setActualDefaultRingtoneUri; every failure ends in a single ERROR broadcast.
 */
package com.ixtatec.btslights;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track (a file bundled
 * in the playlist's assets folder, or a server's audio file) is copied to the public folder of that
 * sound type and registered with the media store (from Android 10 the media store makes the file),
 * and the media store's Uri becomes the default.
 * Broadcasts RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The item arrives as a Parcelable; the folder may be absent or empty, and copyTrack then
	 * opens the asset by its url alone.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.ixtatec.btslights.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ixtatec.btslights.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ixtatec.btslights.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Both actions are sent with CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category for them to match.
	 */
	private static final String ACTION_RINGTONE_SET = "com.ixtatec.btslights.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.ixtatec.btslights.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// 1 ringtone, 2 notification sound, 4 alarm sound (RingtoneManager.TYPE_*).
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory;
		String flagColumn;
		// Any other type, including the 0 given when the extra is missing, stops here with ERROR
		// before anything is written.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				broadcast(ACTION_ERROR);
				return;
		}
		// A bundled file keeps its name; a server's file takes the last segment of its path.
		String name = item.isAsset() ? new File(item.url).getName() : Uri.parse(item.url).getLastPathSegment();
		if (name == null) {
			broadcast(ACTION_ERROR);
			return;
		}
		// The extension is lowercased before lookup, so Track.WAV and track.wav map alike; a name
		// with no dot or an unknown extension leaves MIME_TYPE unset.
		int dot = name.lastIndexOf('.');
		String mimeType = dot >= 0
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase())
				: null;
		ContentValues values = new ContentValues();
		// An empty item title falls back to the file name, so a track with title "" is stored
		// under a name like lights_intro.wav.
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(flagColumn, true);
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Scoped storage: the media store makes the file in the public folder of the type, and
			// the track is written through the new entry.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// For a ringtone this gives Ringtones/, relative to the shared storage root.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			uri = resolver.insert(contentUri, values);
			if (uri != null) {
				try {
					copyTrack(item, folder, resolver.openOutputStream(uri));
				} catch (IOException e) {
					e.printStackTrace();
					// The row made by insert is removed, so a failed copy leaves no empty entry; a
					// null insert skips the copy and falls through to ERROR.
					resolver.delete(uri, null, null);
					uri = null;
				}
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The mkdirs result is not checked; if the folder cannot be made, FileOutputStream
			// throws and the catch below ends in ERROR.
			dir.mkdirs();
			File file = new File(dir, name);
			// The media store keeps one row per path, so a row left by an earlier copy goes first,
			// before the copy, because deleting the row deletes its file too.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			try {
				copyTrack(item, folder, new FileOutputStream(file));
				// DATA is set only after the copy completes, so a row is inserted only for a fully
				// written file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(contentUri, values);
			} catch (IOException e) {
				e.printStackTrace();
				// Removes the partial copy; its old row was already deleted above, so no row
				// points at it.
				file.delete();
				uri = null;
			}
		}
		if (uri == null) {
			broadcast(ACTION_ERROR);
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		broadcast(ACTION_RINGTONE_SET);
	}

	/**
	 * A bundled file is read from folder/url in the assets (url alone when there is no folder); any
	 * other track is fetched over HTTP. Both streams are closed.
	 */
	private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
		HttpURLConnection connection = null;
		try {
			InputStream in;
			// An asset folder pl with url a.wav opens pl/a.wav.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
			} else {
				connection = (HttpURLConnection) new URL(item.url).openConnection();
				in = connection.getInputStream();
			}
			// The input is closed in its own finally, and out is closed by the outer one even when
			// opening the input throws.
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * LocalBroadcastManager keeps these intents inside the app, so only receivers registered with
	 * it hear them.
	 */
	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
