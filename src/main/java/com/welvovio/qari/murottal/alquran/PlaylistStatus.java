/*
 * Names the steps of a playlist manager's work. The names are stored as text, so renaming or
 * removing a constant makes an older stored value fail valueOf.
 */
package com.welvovio.qari.murottal.alquran;

/**
 * What a playlist manager is doing or last did. The name is kept in the manager's preferences and
 * sent in its broadcasts.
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
