/*
 * The per-URL cache state an AudioCacheMap keeps; copy gives a separate CacheItem with the same
 * four fields, so a caller can change the copy without touching the map's entry.
 */
package com.ixtatec.btslights;

/**
 * One URL's entry in an AudioCacheMap: its status, whether its download finished (pinned), the
 * name of its cached copy in the cache directory and the playback position to resume from.
 */
public class CacheItem {

	public enum ItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	ItemStatus status = ItemStatus.NONE;
	/** Pinned: a finished download that the cache keeps. */
	boolean downloaded;
	/** Name of the cached copy's file; AudioCacheService.getFilePath(filename) gives its path. */
	String filename = "";
	/** Playback position in milliseconds. */
	int position;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * The filename String is shared rather than copied, which is enough because a Java String
	 * cannot change.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.downloaded = downloaded;
		item.filename = filename;
		item.position = position;
		return item;
	}
}
