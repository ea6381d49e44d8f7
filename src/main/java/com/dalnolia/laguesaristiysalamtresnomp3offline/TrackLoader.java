/*
 * Loads a track for playback in one of two ways. If the controller reports the URL as cached and
 * its mapped file still exists, the callback gets that path at once. Otherwise a one-shot local
 * broadcast receiver listens for the service's answers, and the controller is asked to download.
 * The first broadcast that names this URL unregisters the receiver and answers the callback. A
 * refused download is answered right away with the refusal status and a null path.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track ready to play offline. A track whose cached file exists is answered at once;
 * any other is downloaded by {@link AudioCacheService}, and the answer follows the service's
 * DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcast for the track's URL.
 */
class TrackLoader {
    /**
     * Status code of a download error reported by the service.
     */
    static final int STATUS_ERROR = -1;
    /**
     * Status code of a download the service refused (no network).
     */
    static final int STATUS_REFUSED = -3;

    /**
     * These action and extra names must match the ones the cache service broadcasts with. They are
     * compared verbatim, so any mismatch means no answer ever arrives.
     */
    private static final String ACTION_DOWNLOADED = "com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_ERROR = "com.example.laguesaristiysalamtresnomp3offline.AudioCache.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.example.laguesaristiysalamtresnomp3offline.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.laguesaristiysalamtresnomp3offline.extra.ERROR_MESSAGE";

    /**
     * Receives the answer of one load, on the main thread.
     */
    interface ResultCallback {
        /**
         * Called once per load, last.
         */
        void onResult(LoadResult result);

        /**
         * Called before a result without a file: message is why, code the status code
         * ({@link #STATUS_ERROR} or {@link #STATUS_REFUSED}).
         */
        void onStatus(String message, int code);
    }

    private final Context context;
    /**
     * Answers whether a URL is cached and where its file lies, and queues downloads; download
     * returns false when it refuses.
     */
    private final AudioCacheController controller;

    TrackLoader(final Context context, final AudioCacheController controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * Answers callback with the local file of item, downloading it first when it is not cached.
     */
    void load(final AudioItem item, final ResultCallback callback) {
        final String url = item.path;
        if (controller.isCached(url)) {
            final String path = controller.getFilePath(url);
            // A mapping whose file is gone from disk falls through to a fresh download instead of
            // answering with a dead path.
            if (new File(path).exists()) {
                callback.onResult(new LoadResult(path));
                return;
            }
        }

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Each load gets its own receiver that captures url and callback, so several loads can
        // wait at once and each ignores broadcasts for other URLs.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR names the track in EXTRA_FILE, while the other two broadcasts name it in
                // EXTRA_FROM_URI, hence the separate branch.
                if (ACTION_ERROR.equals(intent.getAction())) {
                    if (url.equals(intent.getStringExtra(EXTRA_FILE))) {
                        // Unregistering on the first match means the callback fires once, even if
                        // more broadcasts for this URL follow.
                        broadcastManager.unregisterReceiver(this);
                        callback.onStatus(intent.getStringExtra(EXTRA_ERROR_MESSAGE), STATUS_ERROR);
                        callback.onResult(new LoadResult(null));
                    }
                } else if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                    broadcastManager.unregisterReceiver(this);
                    // DOWNLOADED and ALREADY_IN_CACHE both carry the local path in EXTRA_TO_PATH.
                    callback.onResult(new LoadResult(intent.getStringExtra(EXTRA_TO_PATH)));
                }
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
        filter.addAction(ACTION_ALREADY_IN_CACHE);
        filter.addAction(ACTION_ERROR);
        // A filter matches only intents whose categories it lists in full, so broadcasts sent with
        // the default category need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before asking, since the service may answer ALREADY_IN_CACHE from download().
        broadcastManager.registerReceiver(receiver, filter);

        // After a refusal nothing will broadcast, so the receiver is dropped and the caller is
        // answered here: first onStatus, then a null result.
        if (!controller.download(url)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onStatus(context.getString(R.string.download_refused), STATUS_REFUSED);
            callback.onResult(new LoadResult(null));
        }
    }
}
