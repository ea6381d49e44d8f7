/*
 * A single-method callback to which the read tags of a track are delivered.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * Receives the tags of a track once they have been read.
 */
interface CompletionCallback {
    void onComplete(TrackInfo trackInfo);
}
