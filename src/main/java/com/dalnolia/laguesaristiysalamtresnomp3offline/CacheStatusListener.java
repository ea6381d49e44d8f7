/*
 * A callback that receives a mapping's key together with its new status after each change.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * Told by AudioCacheMap whenever the status of a mapping changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
