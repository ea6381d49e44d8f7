/*
 * Runs HTTP downloads as an IntentService, so queued requests are handled one at a time on a
 * single worker thread while cancels are recorded at once on the main thread. onStartCommand
 * writes each cancel into cancelTimes; onHandleIntent checks it before starting, and download
 * checks it after every read. download checks the status and content type, copies the body in 8 KB
 * chunks and limits how often PROGRESS is broadcast. Every outcome is built by createBroadcast and
 * sent through LocalBroadcastManager, so only this app's receivers see it.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to one file per request, in the order the requests came. A request has no
 * action: FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, TIMESTAMP and the caller's
 * own extras (AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * <p>
 * Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. DOWNLOADED carries every extra of the request. A cancelled or
 * failed download leaves no file at TO_PATH.
 * <p>
 * ACTION_CANCEL with FROM_URI stops the download of that URI, running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.laguesaristiysalamtresnomp3offline.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.laguesaristiysalamtresnomp3offline.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.example.laguesaristiysalamtresnomp3offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.laguesaristiysalamtresnomp3offline.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.laguesaristiysalamtresnomp3offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.laguesaristiysalamtresnomp3offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.laguesaristiysalamtresnomp3offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.example.laguesaristiysalamtresnomp3offline.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.laguesaristiysalamtresnomp3offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.laguesaristiysalamtresnomp3offline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.laguesaristiysalamtresnomp3offline.extra.ERROR_MESSAGE";

    // Without timeouts a stalled server would hold the queue, and a cancel, forever.
    private static final int TIMEOUT_MILLIS = 30000;
    // At most one PROGRESS broadcast per interval
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URI to the time of its latest cancel. A cancel applies to the requests of that URI made
     * (TIMESTAMP) up to then, so a later request for the URI is downloaded. Written on the main
     * thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * IntentService names its worker thread after this string.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent would see the cancel only after the running
        // download finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without TIMESTAMP the cancel counts as made now, so it reaches every request of
                // the URI that is already queued or running. Example: a request stamped 1000 is
                // stopped by a cancel stamped 1500, while a new request stamped 2000 is still
                // downloaded.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }

        // The cancel intent is still passed on, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        final Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && requestTime <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            // A cancel, already acted on in onStartCommand
            return;
        }

        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP counts as time 0, so any cancel ever recorded for its URI
        // stops it.
        final long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (isCancelled(fromUri, requestTime)) {
            // Cancelled while queued
            sendLocalBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
            return;
        }

        // Sent only after the queued check, so a request cancelled while waiting gets CANCELLED
        // with no DOWNLOADING before it.
        sendLocalBroadcast(createBroadcast(BROADCAST_DOWNLOADING, intent));

        // FileOutputStream in download creates or truncates this file; nothing is written before
        // the response has passed its checks.
        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        try {
            if (download(intent, file, requestTime)) {
                Intent downloaded = createBroadcast(BROADCAST_DOWNLOADED, intent);
                // Copies every request extra, AUTOPLAY and the like included, onto the broadcast;
                // the three common extras are put again with the same values.
                downloaded.putExtras(intent);
                sendLocalBroadcast(downloaded);
            } else {
                // The streams were already closed inside download, so this removes the partial
                // file.
                file.delete();
                sendLocalBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
            }
        } catch (IOException e) {
            // This also runs when the status or content type was rejected before any writing, so a
            // file already at TO_PATH is removed in that case too.
            file.delete();
            Intent error = createBroadcast(BROADCAST_ERROR, intent);
            // Some IOExceptions carry no message; toString at least names the exception class.
            error.putExtra(EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
            sendLocalBroadcast(error);
        }
    }

    /**
     * Copies the response to the file, broadcasting PROGRESS on the way.
     *
     * @return true when complete, false when cancelled
     * @throws IOException on a failed connection or copy, a status other than 200 or an
     *                     unacceptable content type; the message says which
     */
    private boolean download(Intent request, File file, long requestTime) throws IOException {
        final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        // openConnection does not contact the server yet, so the timeouts and the Accept header
        // can still be set.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // This call sends the request and waits for the reply, so every setting above must
            // come first.
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // For example "HTTP 404 Not Found: " followed by the URI.
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }

            // -1 when the server gives no length
            final long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 means the first chunk always triggers a broadcast. Example: chunks
            // arriving at 0, 200, 400 and 600 ms give broadcasts at 0 and 600 ms.
            long nextProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one read, which on a stalled server can take up to the 30 s read timeout.
                    if (isCancelled(fromUri, requestTime)) {
                        // Leaving here closes both streams, and the finally block disconnects;
                        // onHandleIntent then deletes the partial file.
                        return false;
                    }
                    out.write(buffer, 0, count);
                    progress += count;

                    final long now = System.currentTimeMillis();
                    if (now >= nextProgressTime) {
                        nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progressIntent = createBroadcast(BROADCAST_PROGRESS, request);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                        // total stays -1 in every PROGRESS when the length is unknown, so the
                        // fraction progress/total means something only when total > 0.
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                        sendLocalBroadcast(progressIntent);
                    }
                }
            }
            return true;
        } finally {
            // Runs on every way out, normal returns and thrown IOExceptions alike.
            connection.disconnect();
        }
    }

    /**
     * @param contentType a Content-Type header such as "text/html; charset=utf-8", or null
     */
    private static boolean isUnacceptable(String contentType, List<String> mimeTypes) {
        if (contentType != null && mimeTypes != null) {
            // Only the part before the first ';' is compared, trimmed and ignoring case:
            // "text/html; charset=utf-8" becomes "text/html" and matches a listed "TEXT/HTML". A
            // null type or a null list accepts everything.
            final String mimeType = contentType.split(";")[0].trim();
            for (String unacceptable : mimeTypes) {
                if (unacceptable.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // IntentFilter matching requires each category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // These three extras travel on every broadcast; one missing from the request is put as
        // null.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    /**
     * Broadcasts within the app only, as AudioCacheService listens through LocalBroadcastManager.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
