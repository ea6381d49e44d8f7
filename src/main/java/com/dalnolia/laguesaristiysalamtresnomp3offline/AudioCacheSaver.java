/*
 * Persists a registered cache map to disk on the IntentService's single worker thread, so saves
 * never overlap one another. Each start first raises the foreground notification in
 * onStartCommand. onHandleIntent then writes the file, reports the result by local broadcast and
 * drops the notification again. The receiver learns only the file name and whether the save
 * worked, not why it failed.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered (AudioCacheService.registerCache) under the FILENAME extra to the
 * app's private file of that name. Broadcasts SAVED, or ERROR when no map is registered under the
 * name or the write fails; both with FILENAME.
 * <p>
 * Started with ContextCompat.startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * A service started with startForegroundService must call startForeground soon after each
     * start, so this runs in onStartCommand rather than behind queued work. The "audio_cache"
     * channel is the one AudioCacheService creates. Also used by AudioCacheUpdater.
     */
    static void startForegroundNotification(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map already registered under this name can be saved; the saver never creates one,
        // so a name unknown to AudioCacheService ends in ERROR.
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        boolean saved = false;
        if (cache != null) {
            try {
                // Targets the private file that AudioCacheLoader reads back under the same name.
                cache.write(getFileStreamPath(filename));
                saved = true;
            } catch (IOException e) {
                // Reported as ERROR below
            }
        }

        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // Removes the notification raised in onStartCommand after every request, whether the save
        // succeeded or not.
        stopForeground(true);
    }
}
