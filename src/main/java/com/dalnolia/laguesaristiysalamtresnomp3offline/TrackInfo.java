/*
 * A plain holder of three tag strings, with no logic.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * The tags read from a track's file; a missing tag is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
}
