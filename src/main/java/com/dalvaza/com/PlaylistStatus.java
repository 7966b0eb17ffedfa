package com.dalvaza.com;

/**
 * The status of PlaylistManager, as it keeps it in SharedPreferences for
 * the UI to poll.
 */
public enum PlaylistStatus {
    /**
     * Stored by name(), so renaming a constant breaks values already saved.
     */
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
