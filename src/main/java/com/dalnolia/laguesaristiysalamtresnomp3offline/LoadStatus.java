/*
 * Names the states of a playlist manager's work, grouped by operation: loading and its outcomes,
 * expanding and saving, plus UNKNOWN.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * Status of the last operation of {@link Audioplayer_1606524600_85e9f51d29_PlaylistManager}. It is
 * stored by name in shared preferences, so renaming a constant makes an older stored value unreadable.
 */
public enum LoadStatus {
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
