/*
 * Instances are built only by parse or none(). parse cuts the text between <body> and </body> and
 * splits it into at most seven fields, so the last one keeps any commas. It then parses six
 * trimmed integers and keeps the rest as the title. Any shortfall returns the shared NONE, whose
 * figures are all 0 and whose title is empty.
 */
package com.ixtatec.btslights;

/**
 * A Shoutcast server's figures, as its 7.html gives them: stream status (online when not 0),
 * listeners connected now, unique listeners, peak and maximum listeners, bitrate in kbit/s, and the
 * song title playing.
 */
public class ShoutcastInfo {
	/**
	 * The one instance for a server that gave no figures; Audio549703 compares with it by ==.
	 */
	private static final ShoutcastInfo NONE = new ShoutcastInfo(new int[6], "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int listeners;
	final int bitrate;
	private final String title;

	/**
	 * figures in 7.html's order: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS,
	 * UNIQUELISTENERS, BITRATE.
	 */
	private ShoutcastInfo(int[] figures, String title) {
		currentListeners = figures[0];
		online = figures[1];
		peakListeners = figures[2];
		maxListeners = figures[3];
		listeners = figures[4];
		bitrate = figures[5];
		this.title = title;
	}

	/**
	 * Parses a Shoutcast v1 7.html page, whose body is
	 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
	 * the song title may itself hold commas. Anything else gives none().
	 */
	static ShoutcastInfo parse(String page) {
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		// end < start also covers a missing </body>, where end is -1.
		if (start < 0 || end < start) {
			return NONE;
		}
		// With limit 7, the body 12,1,40,100,30,128,Song, Live gives six figures and the title
		// "Song, Live"; a body ending in a comma gives an empty seventh field, so the title is
		// empty.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return NONE;
		}
		int[] figures = new int[6];
		try {
			for (int i = 0; i < figures.length; i++) {
				figures[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return NONE;
		}
		return new ShoutcastInfo(figures, fields[6]);
	}

	public static ShoutcastInfo none() {
		return NONE;
	}

	/**
	 * The song playing; empty when the server names none.
	 */
	public String getTitle() {
		return title;
	}
}
