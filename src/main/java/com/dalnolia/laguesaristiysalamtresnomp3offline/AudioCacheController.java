/*
 * Declares the calls bound clients make on the service's selected cache: item setters, lookups,
 * download control, and cache selection and merging. The player screen selects a cache by file
 * name once bound. It then calls isCached and getFilePath with track URLs, even though their
 * parameter is named filename.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.PendingIntent;

/**
 * The calls that clients of AudioCacheService make, through ServiceBinder.getService() once
 * bound. Keys are track URLs.
 */
public interface AudioCacheController {

    void setItemSize(String key, int value);

    void updateItem(String key, int size, CacheItem.CacheItemStatus status);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean flag);

    void cancelDownload(String key);

    void selectCache(String filename);

    /**
     * @return true if the download started, was already pending or the file is already cached
     */
    boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean download(String url);

    String getItemKey(String filename);

    String getCacheDirectory();

    String getFilePath(String filename);

    boolean isCached(String filename);

    CacheItem getItem(String filename);

    boolean hasItem(String filename);

    void mergeAndDelete(String filename);

    boolean deleteItem(String key);
}
