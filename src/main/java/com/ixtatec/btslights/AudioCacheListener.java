/*
 * Carries status changes out of an AudioCacheMap. The first argument is the item's URL, as
 * AudioCacheMap.setStatus passes it.
 */
package com.ixtatec.btslights;

/**
 * Implemented by the owners of an AudioCacheMap; StatusListener hears each item's status change.
 */
public interface AudioCacheListener {

	interface StatusListener {
		void onStatusChanged(String cacheFileName, CacheItem.ItemStatus status);
	}
}
