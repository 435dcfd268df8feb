/*
 * Null-tolerant equality helper, used by Playlist.matches on fields that may be null.
 */
package com.ixtatec.btslights;

public final class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * True when both are null, or when a equals b.
	 */
	public static boolean equal(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}
}
