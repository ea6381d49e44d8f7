/*
 * Holds one playlist entry's fixed data; its path is the URL that the cache is keyed by and that
 * the player screen loads the track with.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem {
    /**
     * The track's URL.
     */
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
