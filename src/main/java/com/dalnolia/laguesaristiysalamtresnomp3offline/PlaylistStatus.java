/*
 * Lists the playlist manager's states: loading, expanding and saving each have an in-progress, a
 * done and an error constant, and loading and expanding also a cancelled one.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * Status of the last operation of {@link Audioplayer_1606403041_ac307096b0_PlaylistManager}. It is
 * stored by name in shared preferences, so renaming a constant makes an older stored value unreadable.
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
