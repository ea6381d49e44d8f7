/*
 * Loads a saved cache file into memory on the IntentService worker thread, one request at a time.
 * The file's mappings are merged into the map already registered under the file name. A file entry
 * replaces one in memory only when its download flag is set and the memory entry's is not. When no
 * map is registered, a fresh one is registered first. The outcome goes back as a local broadcast
 * that echoes the file name and merge flag for the receiver to act on.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named by the FILENAME extra into the map registered under that
 * name (AudioCacheService.findCache), registering a new map when there is none. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.laguesaristiysalamtresnomp3offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Resolves the name inside the app's private files directory, the same place
        // AudioCacheSaver and AudioCacheUpdater write to.
        final File file = getFileStreamPath(filename);
        String action;
        if (!file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                // AudioCacheService gives it its listeners when it takes the map up.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Registered before reading, so findCache finds the map under this name even while
                // read is still filling it.
                AudioCacheService.registerCache(filename, cache);
            }
            try {
                cache.read(file);
                action = BROADCAST_LOADED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The loader never acts on this flag itself; it only passes the request's value back,
        // false when the extra is absent.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
