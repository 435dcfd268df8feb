/*
 * Keeps one cache's per-URL records (status, downloaded flag, file name, position) and the rules
 * that map URLs to files under the app's external audio_cache folder. Setters create records on
 * demand through itemFor, while getters never do. writeTo and readFrom give the binary form that
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep in private files. statusListener is
 * read once per change, so it can be swapped from another thread.
 */
package com.ixtatec.btslights;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by URL. The service's main thread, the cache's IntentServices and the
 * screen's CacheSyncTask all reach one map, so the items are held in a ConcurrentHashMap.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String cacheFileName, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile DeleteListener deleteListener;
	volatile AudioCacheListener.StatusListener statusListener;

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

	/**
	 * Copies of the other map's items replace this map's items for the same URLs.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			items.put(entry.getKey(), entry.getValue().copy());
		}
	}

	/**
	 * Adds the other map's items for URLs this map does not hold: a loader fills a map that may
	 * have been changed since the load began, and those changes are newer than the file's.
	 */
	void addMissing(AudioCacheMap other) {
		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// The loaded map goes out of use after the merge, so its items are moved over rather
			// than copied.
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	public boolean hasItem(String fileURI) {
		return items.containsKey(fileURI);
	}

	/**
	 * True when the URL's download finished into a file of the cache; whether that file is still
	 * on disk is for the caller to check.
	 */
	public boolean hasFile(String fileURI) {
		CacheItem item = items.get(fileURI);
		// An item marked downloaded but with an empty file name counts as having no file.
		return item != null && item.downloaded && item.filename.length() > 0;
	}

	/**
	 * The URL's item itself, so that changes through this map show in it; an empty item when the
	 * URL has none.
	 */
	public CacheItem getItem(String fileURI) {
		CacheItem item = items.get(fileURI);
		// The empty item is not stored in this map, so changing it leaves the map untouched.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.ItemStatus getStatus(String fileURI) {
		return getItem(fileURI).status;
	}

	/**
	 * putIfAbsent settles a race between two threads creating the same URL's item. The loser drops
	 * its new item and uses the stored one, so both setters act on one item.
	 */
	private CacheItem itemFor(String fileURI) {
		CacheItem item = items.get(fileURI);
		if(item == null) {
			item = new CacheItem();
			CacheItem existing = items.putIfAbsent(fileURI, item);
			if(existing != null) {
				item = existing;
			}
		}
		return item;
	}

	/**
	 * The setters make the URL's item when it has none. Only an actual change of status is told
	 * to the status listener.
	 */
	public void setStatus(String fileURI, CacheItem.ItemStatus status) {
		CacheItem item = itemFor(fileURI);
		if(item.status != status) {
			item.status = status;
			// Read once, so a listener cleared meanwhile is not called through null.
			AudioCacheListener.StatusListener listener = statusListener;
			if(listener != null) {
				listener.onStatusChanged(fileURI, status);
			}
		}
	}

	public void setPinned(String fileURI, boolean pinned) {
		// Pinned and downloaded are one flag: hasFile and writeTo read it as downloaded.
		itemFor(fileURI).downloaded = pinned;
	}

	public void setPosition(String fileURI, int position) {
		itemFor(fileURI).position = position;
	}

	/**
	 * A URL gives its item's file path ("" when it has no file); a cached file's name (it holds no
	 * '/', which every URL does) gives that file's path in the cache directory.
	 */
	public String getFilePath(String fileURIOrFilename) {
		CacheItem item = items.get(fileURIOrFilename);
		String filename;
		if(item != null) {
			filename = item.filename;
		} else if(fileURIOrFilename.indexOf('/') < 0) {
			filename = fileURIOrFilename;
		} else {
			filename = "";
		}
		return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
	}

	/**
	 * Paths are kept as file names in the cache directory.
	 */
	public void setFilePath(String fileURI, String path) {
		// Only the name is kept, so "/x/audio_cache/abc.mp3" stores abc.mp3, and getFilePath
		// rebuilds the path against the current directory.
		itemFor(fileURI).filename = new File(path).getName();
	}

	/**
	 * One URL always gets the same path: the hash of the whole URL, which keeps URLs that end in
	 * the same name apart, then the URL's last path segment with only safe characters.
	 */
	public String createFilePath(String fileURI) {
		String segment = Uri.parse(fileURI).getLastPathSegment();
		String filename = Integer.toHexString(fileURI.hashCode());
		if(segment != null) {
			// Example: a last segment "my song.mp3" becomes "my_song.mp3", giving <hex
			// hash>-my_song.mp3; a longer segment keeps only its last 100 characters. toHexString
			// treats a negative hash as unsigned, so the prefix has no minus sign.
			segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
			filename += "-" + segment.substring(Math.max(0, segment.length() - 100));
		}
		return new File(getDirectory(), filename).getPath();
	}

	/**
	 * The app's own folder on external storage. Since Android 11 an app cannot make that folder
	 * itself, only Context.getExternalFilesDir can, and no Context is handed to a map; the
	 * process's Application is the Context. "" while external storage is unavailable.
	 */
	public String getDirectory() {
		File dir = ActivityThread.currentApplication().getExternalFilesDir("audio_cache");
		return dir != null ? dir.getPath() : "";
	}

	/**
	 * Format: the item count, then for each item its URL, status name, pinned flag, file name and
	 * position.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		// A snapshot of the entries, so the count written matches the records that follow even if
		// other threads change the map meanwhile.
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		out.writeInt(entries.size());
		for(Map.Entry<String, CacheItem> entry : entries) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.filename);
			out.writeInt(item.position);
		}
	}

	void readFrom(DataInputStream in) throws IOException {
		int count = in.readInt();
		for(int i = 0; i < count; i++) {
			String fileURI = in.readUTF();
			CacheItem item = new CacheItem();
			// Statuses are stored by enum name, so renaming an ItemStatus constant makes older
			// files fail in valueOf.
			item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.filename = in.readUTF();
			item.position = in.readInt();
			// A read item replaces any item already held under the same URL.
			items.put(fileURI, item);
		}
	}
}
