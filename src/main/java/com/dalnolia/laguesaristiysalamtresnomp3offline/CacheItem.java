/*
 * Holds the state of one cached track: its URL key, target file, size, download status and
 * completion flag. Its constructors make a fresh item or a field-by-field copy of another.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * One mapping of AudioCacheMap: a track URL (key) and the file it is downloaded to.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key;
    // "" while the item has no file
    public String path;
    // Size in bytes, as the clients set it
    public int size;
    public CacheItemStatus status;
    // True when the file at path has been downloaded completely
    public boolean flag;

    CacheItem(String key, String path, int size, CacheItemStatus status, boolean flag) {
        this.key = key;
        this.path = path;
        this.size = size;
        this.status = status;
        this.flag = flag;
    }

    /**
     * A fresh item has no file, size 0, status READY and flag false.
     */
    CacheItem(String key) {
        this(key, "", 0, CacheItemStatus.READY, false);
    }

    /**
     * The copy's fields can be changed without touching other; the strings are shared, since they
     * are immutable.
     */
    CacheItem(CacheItem other) {
        this(other.key, other.path, other.size, other.status, other.flag);
    }

    /**
     * The answer for an unknown key: a new item every call, so no caller can change another's.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
