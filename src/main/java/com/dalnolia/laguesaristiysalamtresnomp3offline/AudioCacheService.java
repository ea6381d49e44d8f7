/*
 * Tracks which songs, keyed by URL, have been downloaded to which files on disk, and coordinates
 * the helper services that do the actual work. Downloads go to FileDownloader, loading and saving
 * of the named cache file go to AudioCacheLoader and AudioCacheSaver, and late download results
 * for another cache go to AudioCacheUpdater; each reports back through a local broadcast receiver
 * registered in onCreate. The shared state is currentCache, the static name-to-map table, and the
 * in-flight markers loadingFileName and savingFileName, which let only the answer for the latest
 * load or save take effect. Every status change stamps lastActivityTime and is rebroadcast, and
 * unsaved changes are written when the last active download settles or the service is destroyed.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    AudioCacheService
    - Handle mappings of audio files (songs) to locations on disk, so we know what songs have
      been downloaded and thus available to be played locally rather than streamed.
    - Make use of AudioCacheMap to help with tracking status
 */
public class AudioCacheService extends Service implements AudioCacheController {

    // This is an approximate value for the maximum number of mappings allowed.
    static int getDefaultCapacity() {
        // Every AudioCacheMap this service creates is sized with this value: in the field
        // initializer, in switchCache when no map exists for a name, and in onCreate.
        return 1024;
    }

    // Path of our current audio cache
    private String currentFileName = "";

    /**
     * Name of a load waiting for the save in flight. Any saver answer for that save (SAVED,
     * CANCELLED or ERROR) starts it and clears the field, and loadCache also clears it when that
     * same name is started by another route.
     */
    private String pendingLoadFileName = "";

    // Receiver to get download status from our file downloader
    private FileDownloaderReceiver downloaderReceiver;

    // Receiver to get save status from the audio cache saver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSaving drops a second request for the same name
     * while it is set, and AudioCacheSaverReceiver accepts only answers carrying this name,
     * clearing it afterwards.
     */
    private String savingFileName;

    // Receiver to get load status from the audio cache loader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty. loadCache drops a repeated request for the same name
     * until AudioCacheLoaderReceiver clears it on a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * answer for that name.
     */
    private String loadingFileName;

    // Receiver to handle download updater for the cache database
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every AudioCacheMap this service creates or adopts. A deletion the map reports
     * becomes a DELETED broadcast with key and path on success, or an ERROR broadcast with a
     * formatted message naming the path on failure.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onItemDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Our current audio cache.
    // If loaded from storage, does not reflect what's written to the file until save is run.
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Optional second receiver of status changes. statusListener calls it after the local
     * broadcast has been sent, and skips it while it is null.
     */
    private CacheStatusListener externalListener;
    /**
     * Attached to each map that becomes current, in onCreate, switchCache and the merge path of
     * the loader receiver. Each status change counts as unsaved activity and goes out as a local
     * STATUS_CHANGE broadcast with the status name and the item key.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // This stamp is what hasUnsavedChanges compares. For example, with lastSaveTime 1000 a
            // change at 1500 gives 1500 > 1000, so the next saveIfChanged writes the cache.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.STATUS", status.name());
            intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * System.currentTimeMillis values: hasUnsavedChanges compares the first two, and
     * saveStartTime, stamped when a save starts, becomes lastSaveTime when that save answers SAVED.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private long saveStartTime;

    // Set of currently pending downloads
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate. Every broadcast and receiver registration in the class goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Used to repost the download notification with progress under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused. Content text and progress set by one PROGRESS broadcast stay on the
     * builder, and startDownload resets only the content text before it re-enters foreground mode.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads holding the foreground notification. It is raised only when startDownload
     * hands a download to FileDownloader. Terminal downloader and updater broadcasts lower it, and
     * it is clamped at zero. At zero, pending changes are saved and foreground mode ends.
     */
    private int activeDownloads;

    /**
     * Every download start raises the counter and calls startForeground with the same notification
     * id, so all downloads share one notification while the counter records how many are still
     * open.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Static lookup table to remember previously opened audio caches by name
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Stores the map under its filename, replacing any earlier map with that name, or removes the
     * entry when cache is null. A null or empty filename is ignored, so an unnamed cache never
     * enters the table.
     */
    static public void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }

            if (cache != null) {
                audioCaches.put(filename, cache);
            } else {
                audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or for an unknown
     * name. switchCache treats null as the signal to create a fresh map and start loading it.
     */
    static public AudioCacheMap findCache(String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                result = audioCaches.get(filename);
            }
        }

        return result;
    }

    /**
     * Records in the service's private preferences, under key notfound_ plus the filename, that
     * the named cache file could not be loaded for a merge. mergeAndDelete reads the same key and
     * skips that file afterwards. apply writes asynchronously, so the call returns before the
     * value reaches storage.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final String preferenceName = "AudioCacheService";
            SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the named map. The map is registered
     * first so it can be found by name in the static table, and saveStartTime is stamped at launch
     * so a SAVED answer marks only the activity before that moment as saved. A null or empty name
     * or a null map does nothing.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null) {
            // Only a repeat of the name already saving is refused. A different name starts a new
            // save even while one is running, and savingFileName then holds only the newer name,
            // so the older save's answer no longer matches and is ignored.
            if (!filename.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Makes the named map current. With no map in the table for that name, an empty one is
     * created, registered and loaded asynchronously, and the loaded items are applied later by
     * AudioCacheLoaderReceiver. An existing map is adopted with its listeners rewired to this
     * service, and with merge set the previous current map's items are merged into it.
     * currentFileName changes in both cases, which is what lets a later LOADED for this name be
     * applied.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap previousCache = currentCache;
        AudioCacheMap newCache = findCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            newCache.statusListener = statusListener;

            // Put this new cache in the static lookup table so it can be found by name.
            registerCache(filename, newCache);

            // Load the cache after putting this cache in the static lookup table
            // since the loading is asynchronous.
            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself. For example, when
            // LOADED arrives for the current name, switchCache finds the map it registered
            // earlier, which is already currentCache, so no merge runs.
            if (merge && previousCache != null && newCache != previousCache) {
                newCache.merge(previousCache);
            }
        }
        currentCache = newCache;
        currentFileName = filename;
    }

    /**
     * Saves the current map under currentFileName only when there are unsaved changes. With an
     * empty currentFileName, startSaving does nothing, so a cache that has never been named is not
     * written.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /*
        Broadcast messages
 */

    final void broadcastDownloaded(String key, String path) {
        // DOWNLOADED, ALREADY_IN_CACHE and DELETED broadcasts carry the same two extras, the item
        // key under FROM_URI and the file path under TO_PATH, so a listener can read all three the
        // same way.
        Intent intent = new Intent();
        intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI", key);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        // Sent by startDownload in place of a download when the item is mapped and its file still
        // exists on disk.
        Intent intent = new Intent();
        intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI", key);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI", key);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Generic error with an empty FILE extra and no message. It is used when a load, save or
        // download fails without a message to pass on.
        Intent intent = new Intent();
        intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // Same ERROR action as broadcastError, but it carries the item key and a readable message.
        // Both file-deletion failure paths use it.
        Intent intent = new Intent();
        intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Reports a cancelled cache load or save. FILENAME is the cache file name, not an item
        // key.
        Intent intent = new Intent();
        intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        // Service has finished loading the cache.
        Intent intent = new Intent();
        intent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * True when a status change, load or merge was stamped after the start time of the last
     * acknowledged save. Both fields start at zero, so a freshly created service reports no
     * unsaved changes (0 > 0 is false) until the first status change.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the audio_cache channel that onCreate creates on API 26 and later. The
            // notification is ongoing and alerts only once, so repeated progress updates replace
            // its text without sounding again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Saves whatever map is current under the given name, even when that name differs from
        // currentFileName.
        startSaving(filename, currentCache);
    }

    /**
     * These setters forward to the current map and do nothing while it is null, which is the state
     * after onDestroy.
     */
    public final void setItemSize(String key, int value) {
        if (currentCache != null) {
            currentCache.setItemSize(key, value);
        }
    }

    public final void updateItem(String key, int size, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.updateItem(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setItemFlag(key, flag);
        }
    }

    public final void cancelDownload(String key) {
        // Cancel the given download (if pending)

        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                // Only QUEUED or DOWNLOADING items are cancelled. The request goes to
                // FileDownloader with the URL, a timestamp and the current cache name, and the
                // item becomes CANCELLED only when the downloader's CANCELLED broadcast comes back
                // through FileDownloaderReceiver.
                CacheItem.CacheItemStatus status = currentCache.getItemStatus(key);
                if (status == CacheItem.CacheItemStatus.QUEUED
                        || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    final String action = "com.example.laguesaristiysalamtresnomp3offline.FileDownloader.action.CANCEL";
                    Intent intent = new Intent(action, null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI", key);
                    intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches the service to another named cache; filename must not be null. An empty name is
     * ignored, and the current name is a no-op. When a named cache is current, it is registered
     * and saved under its old name before the switch, without merging. When the current cache has
     * no name yet, its items are carried into the new one by merging, so nothing gathered before a
     * name was chosen is lost.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    // Not changing the local cache, done.
                    return;
                }

                // Save the existing cache first.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // saveCache reads currentCache, so the save has to start before switchCache
                    // replaces it; in the other order the new map would be written under the old
                    // name.
                    registerCache(currentFileName, currentCache);
                    saveCache(currentFileName);

                    switchCache(filename, false);
                } else {
                    // No current cache file, so carry the current items over.
                    switchCache(filename, true);
                }
            } else {
                // Reached only after onDestroy has cleared currentCache; there is nothing to save
                // or carry over, so the named map is simply selected.
                switchCache(filename, false);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file and records it as the load in flight.
     * AudioCacheLoaderReceiver applies the result only while the name is still currentFileName, so
     * a load that a later selectCache overtook is discarded.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // As with saves, only a repeat of the name in flight is dropped. A different name
            // starts a new load and replaces loadingFileName, so the earlier load's CANCELLED or
            // error answers are no longer reported.
            if (!filename.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME", filename);
                loadingFileName = filename;

                startService(loaderIntent);

                if (filename.equals(pendingLoadFileName)) {
                    // Done preventing load from starting, now it's started by other means.
                    pendingLoadFileName = "";
                }
            }
        }
    }


    /**
     * Backed by an ArraySet, so adding a URL that is already pending leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        // Add to the list of pending cache download items
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe both for the set and for the URL, so a null URL is never pending.
     */
    final boolean isPending(String fromUri) {
        // Queue is considered 'pending' until download is complete (error is considered
        // download/complete)
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns early with true for a URL that is already pending, so a repeated request starts no
     * second download and adds no second count to activeDownloads.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // Returns: true if the download initiated or was previously started.
        // Returns: false if download did not start, or no cache.
        if (isPending(url)) {
            // Download is pending, nothing more to do
            return true;
        }

        if (currentCache != null && url != null && !url.isEmpty()) {
            // Unless overwrite is requested, a mapped item whose file still exists is marked READY
            // and reported as ALREADY_IN_CACHE without using the network. If the file is gone,
            // control falls through and the item is downloaded again.
            if (!overwrite && currentCache.isCached(url)) {
                String path = currentCache.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setItemStatus(url, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(url, path);

                    return true;
                }
            }

            // Without a network nothing is queued, the item's status stays as it was, and false is
            // returned.
            if (NetworkUtils.isNetworkAvailable()) {
                // The item is marked QUEUED and given a newly created path before the intent is
                // built, so the TO_PATH extra reads back the path just stored. The cache directory
                // is created first because the download is written into it.
                currentCache.setItemStatus(url, CacheItem.CacheItemStatus.QUEUED);
                File dir = new File(currentCache.getCacheDirectory());
                dir.mkdirs();
                String path = currentCache.createFilePath(url);
                currentCache.setFilePath(url, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI", url);
                downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH", currentCache.getFilePath(url));
                downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY", autoPlay);
                // AUDIO_CACHE_FILENAME ties the download to the cache that was current when it
                // started. FileDownloaderReceiver compares it with currentFileName to decide
                // whether the result belongs to the current map or must also be recorded through
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.laguesaristiysalamtresnomp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Let OS know we are downloading, since it puts up a notification for that
                // (since we are now a foreground service)
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // Recorded as pending only after the downloader has been started. It stays pending
                // until a terminal downloader or updater broadcast removes it, and in the meantime
                // a repeat request returns true at the top.
                addPendingDownload(url);

                return true;
            }
        }
        return false;
    }

    public final boolean download(String url) {
        // Plain download without overwrite or autoplay; the result has the same meaning as
        // startDownload's.
        return startDownload(url, false, false, null);
    }

    /**
     * These getters read the current map and fall back to an empty string, false or
     * CacheItem.empty() when there is no current map, so callers can use them after onDestroy
     * without a null check on the map.
     */
    public final String getItemKey(String filename) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getItemKey(filename);
        }
        return result;
    }

    public final String getCacheDirectory() {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getCacheDirectory();
        }
        return path;
    }

    public final String getFilePath(String filename) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(filename);
        }
        return path;
    }

    public final boolean isCached(String filename) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(filename);
        }
        return result;
    }

    public final CacheItem getItem(String filename) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(filename);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean hasItem(String filename) {
        boolean exists = false;
        if (currentCache != null) {
            exists = currentCache.hasItem(filename);
        }
        return exists;
    }

    /**
     * Asks AudioCacheLoader to load the named cache file with the MERGE_AND_DELETE flag; filename
     * must not be null. On LOADED, the loader receiver merges the current items into the loaded
     * map, makes it current under the current name, and deletes the old file. Files already marked
     * not found are skipped, and so is the current cache's own name.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // Try to merge the cache, but if the file is known to be not found, don't.
            boolean fileNotFound = false;
            final String preferenceName = "AudioCacheService";
            SharedPreferences preferences = getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + filename;
                fileNotFound = preferences.getBoolean(key, false);
            }
            // A cache cannot be merged into itself.
            if (!fileNotFound) {
                if (!filename.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.MERGE_AND_DELETE", true);

                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Deletes a downloaded file and clears the item's downloaded flag, keeping the mapping with
     * READY status. It returns true once a network is available and the key is mapped, including
     * when the mapped path is empty and nothing changes. The file deletion itself finishes later
     * in FileDeleteTask. It returns false, doing nothing, with no current map, an empty key, no
     * network or an unmapped key.
     */
    public final boolean deleteItem(String key) {
        boolean result = false;
        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                if (NetworkUtils.isNetworkAvailable()) {
                    if (currentCache.isCached(key)) {
                        final String path = currentCache.getFilePath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // Delete the mapped file first, then update the map if
                                // the deletion is successful.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                        if (deleted) {
                                            // currentCache is read when the background deletion
                                            // finishes, not when the request was made.
                                            currentCache.setItemFlag(key, false);
                                            currentCache.setItemStatus(key, CacheItem.CacheItemStatus.READY);

                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleteTask.execute(path);
                            } else {
                                // File did not exist, so only update the mapping
                                currentCache.setItemFlag(key, false);
                                currentCache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Handles the four loader answers. LOADED either completes a merge-and-delete or makes a plain
     * load current. CANCELLED, FILE_NOT_FOUND and ERROR matter only for the plain load in flight,
     * except that a missing merge source is remembered through markNotFound so mergeAndDelete will
     * not request it again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
                // Merge loads are handled first. A plain load is applied only while its name is
                // still currentFileName; otherwise it only ends the load in flight for that name.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The merge source has to differ from the current name. The loaded map is
                        // taken from the static table, absorbs the current items, and then becomes
                        // currentCache, registered under currentFileName so a later save writes
                        // the merged contents under the current name.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap mergeCache = findCache(filename);
                            // If no map is registered under the loaded name, nothing is merged, no
                            // LOADED is broadcast, and nothing is deleted.
                            if (mergeCache != null) {
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = statusListener;
                                if (mergeCache != currentCache
                                        && currentCache != null) {
                                    mergeCache.merge(currentCache);
                                }
                                currentCache = mergeCache;
                                registerCache(currentFileName, currentCache);

                                // The source file lives in the app's private files directory and
                                // is deleted in the background without reporting the result. It is
                                // also marked not found and dropped from the table, so neither
                                // mergeAndDelete nor findCache brings that name back.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (audioCaches != null) {
                                    audioCaches.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged result counts as unsaved activity, so the next
                            // saveIfChanged writes it under currentFileName.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Successfully loaded this file, now its cache becomes 'current'
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            // Done preventing load from starting, now it's started by other means.
                            pendingLoadFileName = "";
                        }
                        // A completed load counts as activity, so the next saveIfChanged writes
                        // the loaded state back, including any items carried over by switchCache.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // A load for a name that is no longer current is discarded. Only the
                        // in-flight marker is cleared, so the same name can be requested again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
                // Only the load in flight is reported as cancelled; cancel answers for other names
                // are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only remembered; no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.MERGE_AND_DELETE", false);
                // Loader errors on a merge source are dropped without a broadcast. Errors on a
                // plain load are reported only for the load in flight.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each answer for the save in flight clears savingFileName, which lets startSaving accept that
     * name again, and then starts any load waiting in pendingLoadFileName. Answers for other names
     * change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the answer for the save in flight is accepted. The time that save started
            // becomes lastSaveTime, so status changes stamped while it was running still compare
            // as unsaved.
            if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // For example, a save starts at 1000 and a status change at 1200 sets
                    // lastActivityTime to 1200. SAVED sets lastSaveTime to 1000, so 1200 > 1000
                    // still counts as unsaved and the next saveIfChanged writes again.
                    lastSaveTime = saveStartTime;

                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(statusIntent);

                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Launch a pending load request now.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
                // CANCELLED and ERROR leave lastSaveTime untouched, so the changes the save was
                // meant to write still count as unsaved.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Resume a pending load request now.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Resume a pending load request now.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates, local rebroadcasts, notification progress
     * and changes to the download count. A result is applied to the current map when its cache
     * name equals currentFileName or the map already holds the URL. A DOWNLOADED result for
     * another cache is additionally handed to AudioCacheUpdater so that cache file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name never matches, so such results are applied only when the
            // current map already holds the URL.
            final boolean isCurrentCache = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrentCache || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH");
                        currentCache.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

                        // The URL is added to pendingDownloads again; since the set keeps one
                        // entry per URL, a URL already recorded by startDownload is not
                        // duplicated.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    boolean isDownload = false; // used to allow deferred write of downloaded items
                    if (isCurrentCache || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH");
                        // The map is updated before the autoplay PendingIntent is sent and before
                        // DOWNLOADED is broadcast. A PendingIntent that has already been cancelled
                        // is ignored.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY", false);
                        PendingIntent autoPlayIntent = null;
                        if (autoPlay) {
                            autoPlayIntent = intent.getParcelableExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // isPending has to be read before the URL is removed below, because it
                        // decides whether this result lowers activeDownloads. For example, with
                        // two downloads started the counter is 2: the first DOWNLOADED lowers it
                        // to 1 and keeps foreground mode, and the second lowers it to 0, calls
                        // saveIfChanged and stops foreground mode.
                        if (isCurrentCache || isPending(fromUri)) {
                            isDownload = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (isDownload) {
                            --activeDownloads;
                            // Clamping at zero keeps results that arrive without a matching start
                            // in this instance from driving the counter negative, so the next
                            // start again counts from one.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Shut down foreground service upon last download
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map did not take the result. The updater receives
                    // all original extras plus the cache name, key and path; its SAVED answer
                    // broadcasts DOWNLOADED and lowers the count only for keys still pending.
                    if (!isCurrentCache) {
                        // Last chance to update the cache DB reflecting this download

                        String path = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent updaterIntent = new Intent("com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(),
                                        AudioCacheUpdater.class);
                                updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUDIO_CACHE_FILENAME",
                                        cacheFileName);
                                updaterIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.KEY",
                                        fromUri);
                                updaterIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.PATH",
                                        path);

                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrentCache || currentCache.hasItem(fromUri)) {
                        // Missing extras read as 0. With both values 0 and indeterminate false,
                        // the notification shows no progress bar.
                        long progress = intent.getLongExtra("com.example.laguesaristiysalamtresnomp3offline.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TOTAL_BYTES", 0L);

                        // Get destination file
                        String text = "";
                        String path = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH");
                        // Only the last path segment is shown. For example, /data/music/song.mp3
                        // gives index 11, incremented to 12, so the text is song.mp3. A backslash
                        // is tried only when there is no slash, and a path with neither separator
                        // is shown whole.
                        if (path != null) {
                            // just the filename
                            text = path;
                            int n = text.lastIndexOf('/');
                            if (n < 0) {
                                n = path.lastIndexOf('\\');
                            }
                            if (n >= 0) {
                                ++n;
                                text = text.substring(n);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posted under the foreground notification's id, so the progress replaces
                        // that notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrentCache || currentCache.hasItem(fromUri)) {
                        boolean isDownload = false; // used to allow deferred write of downloaded items
                        // A cancelled current-cache or pending download lowers the count exactly
                        // like a finished one, and the pending entry is removed either way.
                        currentCache.setItemStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                        if (isCurrentCache || isPending(fromUri)) {
                            isDownload = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (isDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Shut down foreground service upon last download
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrentCache || currentCache.hasItem(fromUri)) {
                        boolean isDownload = false; // used to allow deferred write of downloaded items
                        // A downloader message is forwarded together with the URL; without one,
                        // the generic error goes out with an empty FILE extra.
                        currentCache.setItemStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPending(fromUri)) {
                            isDownload = true;
                        }

                        // Here the pending entry is removed only when the result counts as a
                        // download, whereas the DOWNLOADED and CANCELLED branches remove it either
                        // way.
                        if (isDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Shut down foreground service upon last download
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose result was recorded by AudioCacheUpdater. SAVED sends the autoplay
     * PendingIntent when asked and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR lower the
     * download count only for keys still pending, so a key already settled by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY", false);
                    PendingIntent autoPlayIntent = null;
                    if (autoPlay) {
                        autoPlayIntent = intent.getParcelableExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key that FileDownloaderReceiver already removed lands in the else branch:
                    // DOWNLOADED is still broadcast, but the count and foreground state stay as
                    // they are.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Shut down foreground service upon last download
                            stopForeground(true);
                        }
                    } else {
                        // This update is now done, even though it was not pending.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Shut down foreground service upon last download
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Shut down foreground service upon last download
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance; onUnbind returning true asks
        // for onRebind on later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Runs before any onStartCommand or onBind call, so the broadcast manager, notification
        // channel, current map listener and all four receivers are in place before a download,
        // load or save can report back.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration, which suits a silent progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null or shared EMPTY map with a fresh one. statusListener is attached in
        // either case, because the field initializer does not set it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

            // Each in-flight marker is reset together with its receiver, here and in onDestroy, so
            // a new instance starts with no load or save in flight.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.laguesaristiysalamtresnomp3offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so the save started below runs in AudioCacheSaver, but its answer is
        // no longer heard and lastSaveTime is not updated. After that, the listeners are detached
        // and currentCache is cleared, and the public methods fall back to their empty results. A
        // registered map stays in the static table, where a later instance can adopt it by name
        // through switchCache.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the audio cache if it has unsaved changes.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null, since both are dereferenced directly. START and
        // SET_ITEM do nothing beyond starting the service.
        final String action = intent.getAction();

        if (action.equals("com.example.laguesaristiysalamtresnomp3offline.AudioCache.action.START")) {
        } else if (action.equals("com.example.laguesaristiysalamtresnomp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given. If
            // both are empty, startSaving or loadCache ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true. Without
            // it, the current map is saved unconditionally under the given name.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged
                    || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.laguesaristiysalamtresnomp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.example.laguesaristiysalamtresnomp3offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.laguesaristiysalamtresnomp3offline.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.laguesaristiysalamtresnomp3offline.extra.AUTOPLAY_INTENT");
            // DOWNLOAD and DELETE forward to startDownload and deleteItem, and their boolean
            // results are discarded; outcomes reach listeners only through the broadcasts.
            startDownload(url, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.laguesaristiysalamtresnomp3offline.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI");
            deleteItem(url);
        }

        // Do not recreate this service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Signal for onRebind to be called whenever new clients try to bind
        return true;
    }
}
