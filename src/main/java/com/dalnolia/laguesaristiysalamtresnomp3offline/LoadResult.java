/*
 * An immutable holder for the outcome of a track load, carrying only the playable path or null.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * The outcome of {@link TrackLoader#load}: the local file of the track, or none.
 */
final class LoadResult {
    /**
     * Path of the local file that can be played, or null when the track could not be had.
     */
    final String path;

    LoadResult(final String path) {
        this.path = path;
    }
}
