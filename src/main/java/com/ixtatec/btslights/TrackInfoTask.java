/*
 * UrlTrackInfoTask follows the pattern: doInBackground fills a tags field that starts as NO_TAGS,
 * readTags fills it from a retriever, release runs in a finally, and onPostExecute passes the four
 * entries on. NO_TAGS is one shared array held by reference, so its entries must never be written.
 */
package com.ixtatec.btslights;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The background fetch behind the track info dialog, the one Audio549703 holds in trackInfoTask
 * and cancels. Its subclasses read a bundled track's or a URL track's tags (AssetTrackInfoTask,
 * UrlTrackInfoTask) or a live stream's Shoutcast figures (ShoutcastInfoTask) and hand them to
 * their listener in onPostExecute, so a cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

	public interface Listener {
		void onTrackInfoLoaded(String title, String album, String artist, String year);
	}

	/**
	 * Title, album, artist and year of a track that can't be read: the dialog then shows the
	 * item's own title alone.
	 */
	static final String[] NO_TAGS = {"", "", "", ""};

	/**
	 * Title, album, artist and year from a retriever that setDataSource pointed at a track; a
	 * missing tag is null.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		return new String[]{
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}

	/**
	 * The IOException that release declares is only logged, so release can be called from a
	 * finally without a throws clause.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
