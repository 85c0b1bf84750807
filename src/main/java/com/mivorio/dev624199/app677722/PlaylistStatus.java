/*
 * States fall into three groups (loading, expanding and saving), each with its running, finished
 * and failed forms; only loading and expanding have a cancelled form.
 */
package com.mivorio.dev624199.app677722;

/**
 * The state of a playlist manager, stored by name in its preferences and sent by name in its
 * broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
