/*
 * The retriever reads the URL on the background thread and is always released; onPostExecute then
 * unpacks tags into the listener call.
 */
package com.ixtatec.btslights;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server from its URL. A track that can't be read (no
 * network, no such file, no audio) gives empty tags.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
	private final Listener listener;
	private String[] tags = NO_TAGS;

	public UrlTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			tags = readTags(retriever);
		} catch (RuntimeException e) {
			// A failure while setting the source arrives as a RuntimeException, so tags keeps
			// NO_TAGS.
			e.printStackTrace();
		} finally {
			release(retriever);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// A readable track with a missing tag passes that entry on as null, unlike the empty
		// strings of an unreadable one.
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
