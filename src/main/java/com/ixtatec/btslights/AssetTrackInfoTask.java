/*
 * Reads a bundled track's tags in doInBackground and hands them to the listener in onPostExecute.
 * The tags field is the only state the two share.
 */
package com.ixtatec.btslights;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets, from the descriptor Audio549703 opened; the
 * task closes it. A track that can't be read gives empty tags.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final Listener listener;
	/**
	 * Starts as NO_TAGS, so a failed read still leaves values for onPostExecute to pass.
	 */
	private String[] tags = NO_TAGS;

	public AssetTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset's bytes inside a descriptor that may cover a
			// larger file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			tags = readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// Both the retriever and the descriptor are released on every path, whether or not the
			// read succeeded.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
	}
}
