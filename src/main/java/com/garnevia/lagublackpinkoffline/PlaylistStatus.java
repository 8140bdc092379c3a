package com.garnevia.lagublackpinkoffline;

/**
 * Where the playlist manager stands with the playlist file: loading, expanding from resources or
 * saving, and how the last of these ended.
 */
public enum PlaylistStatus {
    /**
     * The state before any load, expansion or save has begun.
     */
    UNKNOWN,
    /**
     * Each operation has a running state, followed by the states it can end in.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
