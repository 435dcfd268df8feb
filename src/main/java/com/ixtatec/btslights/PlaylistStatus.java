/*
 * Statuses are stored by name, so renaming a constant stops it matching a value stored under the
 * old name.
 */
package com.ixtatec.btslights;

/**
 * Status of Audio549703_PlaylistManager's last operation, kept by name in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
