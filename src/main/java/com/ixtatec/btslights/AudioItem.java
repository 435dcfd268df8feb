/*
 * Holds one track's display fields and source. Tracks compare by URL for playback (isSame) or by
 * every field (equals), and they travel between components as a Parcelable. The stream kind
 * decides how AudioService opens the track and whether the cache may download it.
 */
package com.ixtatec.btslights;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type from the playlist arrays decides its stream: "file" a
 * file bundled in the playlist's assets folder (url is then its name there), "url" an audio file
 * on a server, "live" a live stream.
 */
public class AudioItem implements Parcelable {

	public enum Stream {
		FILE, URL, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Unknown or missing types count as an audio file on a server.
		 */
		public static Stream forType(String type) {
			// Matching ignores case, so "FILE" and "File" give FILE; a null type gives URL.
			if ("file".equalsIgnoreCase(type)) {
				return FILE;
			}
			if ("live".equalsIgnoreCase(type)) {
				return LIVE;
			}
			return URL;
		}
	}

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String url = "";
	public String description = "";
	public Stream stream = Stream.URL;

	public AudioItem(String url, String title, String description, Stream stream) {
		// Nulls become "" and a null stream becomes URL, so equals, hashCode and the URL checks
		// never meet a null from the constructor.
		this.url = url != null ? url : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.stream = stream != null ? stream : Stream.URL;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Stream.URL);
	}

	public boolean isAsset() {
		return stream == Stream.FILE;
	}

	/**
	 * A bundled file's name means nothing outside the app, so only server tracks show their URL.
	 */
	public boolean showsUrl() {
		return !isAsset() && url.length() > 0;
	}

	/**
	 * Only a server's audio file can be downloaded into the cache; a live stream never ends.
	 */
	public boolean isDownloadable() {
		return stream == Stream.URL && url.length() > 0;
	}

	/**
	 * Trimmed, with a trailing slash dropped, so that two spellings of one address compare equal.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		String result = url.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Two items are the same track when both exist and their normalized URLs match, ignoring case.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Stricter than isSame: the same URL with a different title, or with different letter
		// case, is not equal.
		return url.equals(other.url) && title.equals(other.title) && artist.equals(other.artist)
				&& album.equals(other.album) && year.equals(other.year)
				&& description.equals(other.description) && stream == other.stream;
	}

	@Override
	public int hashCode() {
		// Uses two of the fields that equals compares, so equal items always hash alike.
		return url.hashCode() * 31 + title.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match CREATOR: url, title, description and stream as the constructor
		// takes them, then artist, album and year.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(stream.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order; the
			// stream comes back by name through valueOf.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Stream.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
