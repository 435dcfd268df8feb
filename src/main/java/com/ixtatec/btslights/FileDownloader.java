/*
 * Runs HTTP downloads queued as intents on the IntentService's single worker thread and reports
 * each one to listeners in the app through LocalBroadcastManager. onStartCommand records a CANCEL
 * in cancelTimes on the main thread, while onHandleIntent checks that map before starting and
 * after every read, so a cancel takes effect even during a download. Every broadcast carries the
 * request's URI, path and cache filename, so a receiver can match it to its request.
 */
package com.ixtatec.btslights;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The data goes to TO_PATH plus ".part" first, so
 * a file at TO_PATH is always whole; without OVERWRITE an existing one is kept and reported as
 * downloaded. A CANCEL for a URI stops its download under way and those of it still queued.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.ixtatec.btslights.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.ixtatec.btslights.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.ixtatec.btslights.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ixtatec.btslights.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixtatec.btslights.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.ixtatec.btslights.extra.TIMESTAMP";
	private static final String EXTRA_AUTOPLAY = "com.ixtatec.btslights.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ixtatec.btslights.extra.AUTOPLAY_INTENT";

	/**
	 * PROGRESS goes out at most once per half second of download time, however many 8192-byte
	 * reads that spans.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * The time of the latest CANCEL for each URI: it stops the downloads of that URI asked for up
	 * to that time, not those asked for later.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread, since the worker thread is busy with the download.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Only the latest cancel time per URI is kept; a CANCEL without TIMESTAMP stores 0,
			// which stops only requests stamped 0 or less.
			cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * E.g. a cancel stamped 1000 stops requests stamped 900 or 1000 but not one stamped 1100, so a
	 * request made after a cancel still downloads.
	 */
	private boolean isCancelled(String from, long timestamp) {
		Long cancelTime = cancelTimes.get(from);
		return cancelTime != null && timestamp <= cancelTime;
	}

	private Intent broadcastIntent(String name, Intent request) {
		Intent broadcastIntent = new Intent(BROADCAST + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		broadcastIntent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		broadcastIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return broadcastIntent;
	}

	private void broadcastDownloaded(Intent request) {
		Intent broadcastIntent = broadcastIntent("DOWNLOADED", request);
		broadcastIntent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(Intent request, String message) {
		Intent broadcastIntent = broadcastIntent("ERROR", request);
		broadcastIntent.putExtra("com.ixtatec.btslights.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL still reaches this queue through super.onStartCommand, but onStartCommand has
		// already recorded it, so nothing is left to do.
		if(ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
		// Checked before any disk or network work, so a request cancelled while queued costs only
		// the CANCELLED broadcast.
		if(isCancelled(from, timestamp)) {
			broadcastManager.sendBroadcast(broadcastIntent("CANCELLED", intent));
			return;
		}
		// A file at the target is whole by the .part rule, so without OVERWRITE it is reported
		// DOWNLOADED at once.
		if(target.exists() && !intent.getBooleanExtra("com.ixtatec.btslights.extra.OVERWRITE", false)) {
			broadcastDownloaded(intent);
			return;
		}
		broadcastManager.sendBroadcast(broadcastIntent("DOWNLOADING", intent));

		File partFile = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.ixtatec.btslights.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status but 200 is reported as an error; no .part file exists yet, so nothing is
			// left to delete.
			if(code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// Only the media type counts, without parameters such as charset.
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixtatec.btslights.extra.UNACCEPTABLE_MIME_TYPES");
			if(contentType != null && unacceptable != null) {
				// E.g. "text/html; charset=utf-8" gives "text/html", which is compared with each
				// unacceptable type ignoring case.
				String mimeType = contentType.split(";")[0].trim();
				for(String type : unacceptable) {
					if(type.equalsIgnoreCase(mimeType)) {
						broadcastError(intent, "Unacceptable content type " + mimeType);
						return;
					}
				}
			}

			// getContentLength gives -1 when the server sends no length, and PROGRESS then carries
			// -1 as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			long lastProgressTime = System.currentTimeMillis();
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) >= 0) {
					// Checked after each read and before writing, so the chunk read after a cancel
					// is dropped and the loop ends without reading the rest.
					if(isCancelled(from, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					if(now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						Intent progressIntent = broadcastIntent("PROGRESS", intent);
						progressIntent.putExtra("com.ixtatec.btslights.extra.PROGRESS_BYTES", done);
						progressIntent.putExtra("com.ixtatec.btslights.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progressIntent);
					}
				}
			} finally {
				// Both streams are closed before the file is renamed or deleted, even when a read
				// or write throws.
				out.close();
				in.close();
			}
			if(cancelled) {
				partFile.delete();
				broadcastManager.sendBroadcast(broadcastIntent("CANCELLED", intent));
			} else if(partFile.renameTo(target)) {
				broadcastDownloaded(intent);
			} else {
				partFile.delete();
				broadcastError(intent, "Unable to write " + target.getPath());
			}
		} catch(IOException e) {
			// Covers failures to connect, read or write, and leaves no partial .part file behind.
			partFile.delete();
			broadcastError(intent, e.toString());
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
}
