/*
 * Records a finished download on disk for a cache file that may or may not be the one held in
 * memory. When a map is registered under the name, it is patched directly, so its status listener
 * sees the change. Otherwise a map used only for this request carries the update. Either way the
 * file is read when present, patched and rewritten within one request on the worker thread, and
 * the result goes out as a local broadcast.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. ACTION_SET_DOWNLOADED
 * marks KEY downloaded at PATH in the app's private file AUDIO_CACHE_FILENAME: in the map
 * registered under that name, or else in a map read from the file when it exists. Broadcasts
 * SAVED with every extra of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...), or ERROR with
 * KEY when the file cannot be read or written.
 * <p>
 * Started with ContextCompat.startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.laguesaristiysalamtresnomp3offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.laguesaristiysalamtresnomp3offline.extra.KEY";
    private static final String EXTRA_PATH = "com.example.laguesaristiysalamtresnomp3offline.extra.PATH";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra(EXTRA_KEY);
            final String path = intent.getStringExtra(EXTRA_PATH);
            final File file = getFileStreamPath(filename);

            Intent result;
            try {
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (cache == null) {
                    // This fallback map is never registered, so it lives only for this request and
                    // has no listeners to notify.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                if (file.exists()) {
                    // Keeps what the registered map holds, taking in what only the file has
                    cache.read(file);
                }
                // The status is set last, after path and flag, because setItemStatus is the call
                // that notifies the status listener; a listener reading the item then already sees
                // the path and the flag.
                cache.setFilePath(key, path);
                cache.setItemFlag(key, true);
                cache.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                // Written whether or not the file existed before, so the first recorded download
                // creates the file.
                cache.write(file);

                result = new Intent(BROADCAST_SAVED);
                // Copying every request extra lets the receiver carry on, with AUTOPLAY and
                // AUTOPLAY_INTENT for example, without the updater reading them.
                result.putExtras(intent);
            } catch (IOException e) {
                result = new Intent(BROADCAST_ERROR);
                result.putExtra(EXTRA_KEY, key);
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }

        // Runs for every request, including ones with another action, because onStartCommand
        // raised the notification for all of them.
        stopForeground(true);
    }
}
