package com.dalvaza.com;

/**
 * The status of Audioplayer_1605160460_1d247dc437_PlaylistManager, as it
 * keeps it in SharedPreferences for the UI to poll.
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
