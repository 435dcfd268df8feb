/*
 * A static holder that cannot be instantiated; getPlayerType ignores its context and always
 * returns PlayerType.STREAM.
 */
package com.ixtatec.btslights;

import android.content.Context;

/**
 * The user's playback preferences. Streaming through AudioService is the only player type, so
 * there is no setting to read.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
