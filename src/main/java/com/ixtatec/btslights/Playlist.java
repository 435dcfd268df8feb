/*
 * Holds the tracks to play, which one is current and the order in which previous and advance walk
 * through them. Builder and PlaylistBuilder turn the screen's parallel arrays of files, titles,
 * descriptions and types into AudioItems, expanding each "folder" entry by listing its assets
 * folder. PlaylistLoader.write saves a playlist as JSON, and load followed by the Playlist(loader,
 * context) constructor reads it back. The play order comes from order(): list order, or
 * shuffleOrder under SHUFFLE; index always names an item index, not a position in that order.
 */
package com.ixtatec.btslights;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * A list of tracks with a current index and the shuffle and repeat modes playback follows. Built
 * from the screen's four track arrays (Builder on the main thread, PlaylistBuilder on the manager's
 * worker thread, one build for both), or loaded from the JSON file the manager saved.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The track type of an entry that stands for the audio files of an assets folder. */
	static final String TYPE_FOLDER = "folder";

	/**
	 * One generator shared by every playlist's shuffle.
	 */
	private static final Random random = new Random();

	String playlistId;
	PlaylistSource source;
	String path;
	/** The playlist's assets folder: bundled ("file") tracks are at folder/url. */
	String folder;
	String title;
	String ownerClass;
	List<AudioItem> items = new ArrayList<>();
	/**
	 * Maps each position in the play order to an item index under SHUFFLE; it is null until the
	 * first shuffle, and order() remakes it when its size no longer fits items.
	 */
	List<Integer> shuffleOrder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	Context context;
	/** The folder that a "folder" entry's folder is in. */
	String baseFolder;
	/** String.format pattern that makes an expanded track's title from its file name (no extension). */
	String titleTemplate;
	/** Which files of a folder become tracks: a file name pattern where * stands for any text. */
	String fileTemplate;
	/** The track type given to the files of an expanded folder. */
	String typeTemplate;

	/**
	 * An item index, not a play-order position; -1 means there is no current track, and itemAt
	 * gives null for any value out of range.
	 */
	private int index = -1;

	private Playlist() {
	}

	/**
	 * The playlist the loader read (PlaylistLoader.load must have ended DONE).
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Reads the keys that write stores; id, source, path, folder, title, owner and the
		// templates come back null when the key is missing.
		JSONObject json = loader.json;
		this.context = context;
		playlistId = json.optString("id", null);
		String name = json.optString("source", null);
		source = name != null ? PlaylistSource.valueOf(name) : null;
		path = json.optString("path", null);
		folder = json.optString("folder", null);
		title = json.optString("title", null);
		ownerClass = json.optString("owner", null);
		// The file must hold both mode names, since valueOf accepts only a constant's exact name.
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
		baseFolder = json.optString("baseFolder", null);
		titleTemplate = json.optString("titleTemplate", null);
		fileTemplate = json.optString("fileTemplate", null);
		typeTemplate = json.optString("typeTemplate", null);
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.optJSONObject(i);
			// Items are rebuilt in saved order from their stream name; artist, album and year are
			// set after construction, as write stored them.
			AudioItem item = new AudioItem(entry.optString("url"), entry.optString("title"),
					entry.optString("description"), AudioItem.Stream.valueOf(entry.optString("stream")));
			item.artist = entry.optString("artist");
			item.album = entry.optString("album");
			item.year = entry.optString("year");
			items.add(item);
		}
	}

	public int size() {
		return items.size();
	}

	/** Null for an invalid index. */
	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String urlAt(int index) {
		AudioItem item = itemAt(index);
		return item != null ? item.url : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when there is none. */
	public int currentIndex() {
		return index;
	}

	public void setCurrentIndex(int index) {
		this.index = index;
	}

	public AudioItem currentItem() {
		return itemAt(index);
	}

	public boolean isCurrent(int index) {
		// -1 never counts as current, so a playlist with no current track matches no index.
		return index != -1 && index == this.index;
	}

	/** Same playlist (id, path, folder, owner, items), whatever its modes and position. */
	public boolean matches(Playlist other) {
		// items is compared through List.equals, so both lists need equal AudioItems in the same
		// order.
		return other != null
				&& ObjectUtil.equal(playlistId, other.playlistId)
				&& ObjectUtil.equal(path, other.path)
				&& ObjectUtil.equal(folder, other.folder)
				&& ObjectUtil.equal(ownerClass, other.ownerClass)
				&& ObjectUtil.equal(items, other.items);
	}

	/**
	 * Moves the current index back in the play order; returns false when there is no previous
	 * track. Only ALL_TRACKS wraps from the first track to the last. With no current track the
	 * first track of the order becomes current.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// Walks positions in the play order, then maps back to an item index; e.g. under SHUFFLE
		// with order [2,0,1] and index 0, position 1 becomes 0 and index becomes 2.
		List<Integer> order = order();
		int position = order.indexOf(index);
		if (position == -1) {
			position = 0;
		} else if (--position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = order.size() - 1;
		}
		index = order.get(position);
		return true;
	}

	/**
	 * Moves the current index on in the play order; false when playback is to stop, which leaves
	 * the index on the last track played. A COMPLETED track under ONE_TRACK stays current; a
	 * MANUAL next moves on. Only ALL_TRACKS wraps from the last track to the first. With no
	 * current track the first track of the order becomes current.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// isValidIndex keeps ONE_TRACK from repeating when there is no current track; that case
		// falls through and picks the first track.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
			return true;
		}
		List<Integer> order = order();
		// indexOf gives -1 when there is no current track, so the position becomes 0; e.g. list
		// order of 3 items with index 2 gives position 3, past the end.
		int position = order.indexOf(index) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		index = order.get(position);
		return true;
	}

	/** A fresh random order of all item indexes, which SHUFFLE plays in. */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Replacing shuffleOrder changes the play order for every later previous or advance, while
		// index still names the same item.
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * True when the screen's track arrays hold a "folder" entry, which only the manager's EXPAND
	 * turns into tracks.
	 */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio549703_track_types)) {
			// The type is compared ignoring case, as in build, so "Folder" also counts.
			if (TYPE_FOLDER.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The item indexes in play order: the shuffle order under SHUFFLE (made when it is missing or
	 * no longer fits the items), else the list order.
	 */
	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A size mismatch means items changed since the last shuffle, so a new order is drawn.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/** a/b, or b alone when a is empty, as the screen joins an asset path. */
	private static String join(String a, String b) {
		// E.g. join("music", "a.wav") gives "music/a.wav", while a null or empty a gives "a.wav"
		// alone.
		return a != null && !"".equals(a) ? a + "/" + b : b;
	}

	private static String name(Enum<?> value) {
		// A null enum becomes a null value, which JSONObject.put treats as removing the key, so
		// the loading side's optString(key, null) gives null back.
		return value != null ? value.name() : null;
	}

	/**
	 * Builds the screen's playlist on the main thread from its track arrays, through the same
	 * build as PlaylistBuilder. The folder is path, whose last part is the playlist's id, so the
	 * same screen and content always give a playlist that matches the one before.
	 */
	public static class Builder {
		/** DIRECTORY: the bundled tracks are files in the assets folder path (the only kind). */
		public enum BuilderSource { DIRECTORY }

		String path;
		PlaylistSource source;
		BuilderSource sourceType;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		String ownerClass;

		private final Context context;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];

		public Builder(Context context) {
			this.context = context;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public Playlist build() {
			// path must be set: the text after its last '/' becomes the playlist id, e.g.
			// "audio/rain" gives "rain", and a path without '/' is used whole.
			PlaylistBuilder builder = new PlaylistBuilder(path.substring(path.lastIndexOf('/') + 1), context);
			builder.baseFolder = path;
			// Folder entries expand to every .wav file, titled by its name without the extension,
			// as "file" tracks.
			builder.titleTemplate = "%s";
			builder.fileTemplate = "*.wav";
			builder.typeTemplate = "file";
			Playlist playlist = builder.addEntries(files, titles, descriptions, types).build();
			// build returns null when a folder cannot be listed; otherwise the Builder's source,
			// modes and owner replace the AUTOMATIC source and the owner that build set.
			if (playlist != null) {
				playlist.source = source;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.ownerClass = ownerClass;
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from track arrays; a "folder" entry becomes one track per file of that
	 * folder (under baseFolder) that matches fileTemplate. The playlist's folder and path are
	 * baseFolder, its owner the class of the context. Cancel may come from another thread while
	 * build runs on the manager's worker thread: build then returns null.
	 */
	public static class PlaylistBuilder {
		/**
		 * STARTED until build runs, BUILDING while it runs, DONE after; cancel sets CANCELLED at
		 * any point.
		 */
		public enum BuilderSource { STARTED, BUILDING, DONE, CANCELLED }

		/**
		 * volatile, so the checks in build's loop see a cancel made on another thread.
		 */
		volatile BuilderSource source;
		String baseFolder;
		String titleTemplate;
		String fileTemplate;
		String typeTemplate;

		private final String playlistId;
		private final Context context;
		private final List<String> files = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();
		private final List<String> descriptions = new ArrayList<>();
		private final List<String> types = new ArrayList<>();

		public PlaylistBuilder(String playlistId, Context context) {
			this.playlistId = playlistId;
			this.context = context;
			source = BuilderSource.STARTED;
		}

		public PlaylistBuilder addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The four arrays are parallel: entry i of each describes one track, so they need
			// equal lengths; repeated calls append.
			this.files.addAll(Arrays.asList(files));
			this.titles.addAll(Arrays.asList(titles));
			this.descriptions.addAll(Arrays.asList(descriptions));
			this.types.addAll(Arrays.asList(types));
			return this;
		}

		/** Null when cancelled, or when a folder cannot be listed. */
		public Playlist build() {
			// The state check and change share the lock with cancel, so a cancel either comes
			// first and build returns null, or is seen by a later check.
			synchronized (this) {
				if (isCancelled()) {
					return null;
				}
				source = BuilderSource.BUILDING;
			}
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.source = PlaylistSource.AUTOMATIC;
			playlist.path = baseFolder;
			playlist.folder = baseFolder;
			playlist.ownerClass = context.getClass().getName();
			playlist.context = context;
			playlist.baseFolder = baseFolder;
			playlist.titleTemplate = titleTemplate;
			playlist.fileTemplate = fileTemplate;
			playlist.typeTemplate = typeTemplate;
			try {
				for (int i = 0; i < files.size(); i++) {
					if (isCancelled()) {
						return null;
					}
					if (TYPE_FOLDER.equalsIgnoreCase(types.get(i))) {
						// A folder entry's title is not used; its description goes to every track
						// it expands to.
						expandFolder(playlist.items, files.get(i), descriptions.get(i));
					} else {
						playlist.items.add(new AudioItem(files.get(i), titles.get(i), descriptions.get(i),
								AudioItem.Stream.forType(types.get(i))));
					}
				}
			} catch (IOException e) {
				// One folder that cannot be listed fails the whole build, which ends DONE with no
				// playlist.
				e.printStackTrace();
				source = BuilderSource.DONE;
				return null;
			}
			synchronized (this) {
				// A cancel during the last entry still wins here, so a cancelled build never
				// returns a playlist.
				if (isCancelled()) {
					return null;
				}
				source = BuilderSource.DONE;
			}
			return playlist;
		}

		/** One track per matching file of baseFolder/folder, in name order; its url is folder/file. */
		private void expandFolder(List<AudioItem> items, String folder, String description) throws IOException {
			String[] names = context.getAssets().list(join(baseFolder, folder));
			// Sorted so the tracks follow file name order, whatever order the asset listing gives.
			Arrays.sort(names);
			StringBuilder regex = new StringBuilder();
			// Quotes the text between stars and joins the parts with .*; limit -1 keeps empty
			// parts, so "*.wav" splits to "" and ".wav" and must match the whole name ignoring
			// case.
			for (String part : fileTemplate.split("\\*", -1)) {
				regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
			}
			Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
			for (String name : names) {
				if (pattern.matcher(name).matches()) {
					int dot = name.lastIndexOf('.');
					// The extension is the text after the last dot, and a name starting with its
					// only dot is kept whole; e.g. "Rain.WAV" with "%s" gives "Rain".
					String title = String.format(titleTemplate, dot > 0 ? name.substring(0, dot) : name);
					items.add(new AudioItem(join(folder, name), title, description,
							AudioItem.Stream.forType(typeTemplate)));
				}
			}
		}

		public synchronized void cancel() {
			// Takes build's lock; build sees the cancel at its next check.
			source = BuilderSource.CANCELLED;
		}

		public boolean isCancelled() {
			return source == BuilderSource.CANCELLED;
		}
	}

	/**
	 * Reads and writes the manager's playlist file: JSON with the time it was saved, the
	 * playlist's identity, modes, templates and items.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so the read loop sees a change made on another thread.
		 */
		volatile LoaderState state;
		/** When the loaded file was saved (System.currentTimeMillis() at save time). */
		long loadedAt;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads filename from the app's private files; FileNotFoundException when there is none.
		 * Ends DONE, FAILED (unreadable or not a playlist file) or CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[4096];
					int count;
					// A cancel stops reading after the current chunk; the finally block still
					// closes the stream.
					while ((count = in.read(buffer)) != -1 && !isCancelled()) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// A cancelled load leaves json unset and state CANCELLED, so the Playlist constructor
			// needs a load that ended DONE.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without "saved" throws JSONException and so ends FAILED as not a playlist
				// file.
				loadedAt = json.getLong("saved");
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
				return;
			}
			// Only LOADING becomes DONE, so a cancel that arrives after the read keeps CANCELLED.
			if (state == LoaderState.LOADING) {
				state = LoaderState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** Writes the playlist given to the constructor, stamped with the time now. */
		public void write(DataOutputStream out) throws IOException {
			JSONObject json = new JSONObject();
			try {
				json.put("saved", System.currentTimeMillis());
				json.put("id", playlist.playlistId);
				json.put("source", name(playlist.source));
				json.put("path", playlist.path);
				json.put("folder", playlist.folder);
				json.put("title", playlist.title);
				json.put("owner", playlist.ownerClass);
				json.put("shuffleMode", name(playlist.shuffleMode));
				json.put("repeatMode", name(playlist.repeatMode));
				json.put("baseFolder", playlist.baseFolder);
				json.put("titleTemplate", playlist.titleTemplate);
				json.put("fileTemplate", playlist.fileTemplate);
				json.put("typeTemplate", playlist.typeTemplate);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					// stream is the one item field that cannot be null here, since its name() is
					// taken.
					entry.put("stream", item.stream.name());
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					array.put(entry);
				}
				json.put("items", array);
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, so callers handle one kind of failure.
				throw new IOException(e);
			}
			// Written as UTF-8 bytes, the encoding load decodes with.
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
