/*
 * Drives AudioCacheService end to end under Robolectric, against a local HTTP server that serves a
 * fixed payload. setUp starts the service, binds its cache controller and records every cache
 * broadcast. Tests then act through intents or the controller and call runServices, which plays
 * the system's part by handing each intent the cache starts to a kept IntentService instance.
 * Assertions read the cache state, files on disk, the foreground notification and the last
 * broadcast of each kind. tearDown releases the recorder, the services and the server in that
 * order.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static com.dalnolia.laguesaristiysalamtresnomp3offline.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; act, x and last build on
     * it.
     */
    private static final String P = "com.example.laguesaristiysalamtresnomp3offline.";
    /**
     * The payload every served path returns, filled with a fixed pattern below so that a
     * downloaded file can be compared byte for byte.
     */
    private static final byte[] TRACK = new byte[40000];

    static {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder got, in order of arrival; last picks the final match from it.
     */
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    /**
     * One IntentService per started component class, kept across rounds so its queue and state
     * persist; tearDown destroys them.
     */
    private final Map<Class<?>, IntentService> workers = new HashMap<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheController cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free loopback port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg");
        serve("/page.mp3", "text/html; charset=utf-8");
        server.start();
        // FileDeleteTask's work runs at once; its callback still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // The service is created and sent START once; tests then reach it both by intents and
        // through the bound controller.
        controller = Robolectric.buildService(AudioCacheService.class, act("START")).create().startCommand(0, 1);
        service = controller.get();
        // onBind hands back a ServiceBinder whose service is the cache controller, so tests can
        // call it directly.
        cache = ((ServiceBinder<AudioCacheController>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // The broadcast manager is a singleton that outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        workers.values().forEach(IntentService::onDestroy);
        server.stop(0);
    }

    @Test
    public void downloadIntentFillsCacheAndSendsAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("/track.mp3");
        service.onStartCommand(act("DOWNLOAD").putExtra(x("FROM_URI"), url)
                .putExtra(x("AUTOPLAY"), true).putExtra(x("AUTOPLAY_INTENT"), autoplay), 0, 2);
        // The foreground notification shows as soon as the command arrives, before any worker
        // runs.
        assertEquals("Downloading", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        runServices();

        String path = cache.getFilePath(url);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(url, last("DOWNLOADING").getStringExtra(x("FROM_URI")));
        assertEquals(path, last("DOWNLOADED").getStringExtra(x("TO_PATH")));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The AUTOPLAY_INTENT pending intent was sent once the download finished.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // The reverse lookup maps the stored path back to its URL.
        assertEquals(url, cache.getItemKey(path));
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());

        // A second request for a cached URL still returns true but starts no worker;
        // ALREADY_IN_CACHE is posted and shows only after the looper idles.
        assertTrue(cache.download(url));
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(x("TO_PATH")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelWhileQueuedCancelsDownload() throws Exception {
        String url = url("/track.mp3");
        assertTrue(cache.download(url));
        // download only queues: the item stays QUEUED until runServices hands the intent to a
        // worker.
        assertEquals(QUEUED, cache.getItem(url).status);
        cache.cancelDownload(url);
        // runServices delivers the cancel before it handles the queued download, so the transfer
        // never starts.
        runServices();

        assertEquals(CANCELLED, cache.getItem(url).status);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(x("STATUS")));
        assertNull(last("DOWNLOADING"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception {
        String url = download();
        File file = new File(cache.getFilePath(url));
        // A DELETE command runs through a worker; the file goes and the mapping loses its cached
        // state.
        service.onStartCommand(act("DELETE").putExtra(x("FROM_URI"), url), 0, 2);
        runServices();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(x("TO_PATH")));

        // A non-empty directory at the path cannot be deleted.
        assertTrue(new File(file, "inner").mkdirs());
        // Re-flags the URL so it counts as cached again, now pointing at a path that cannot be
        // deleted.
        cache.setItemFlag(url, true);
        // true only means the request was accepted; the failure comes later as an ERROR broadcast,
        // and the mapping stays cached.
        assertTrue(cache.deleteItem(url));
        runServices();
        Intent error = last("ERROR");
        assertEquals(url, error.getStringExtra(x("FILE")));
        assertEquals("Unable to delete " + file.getPath(), error.getStringExtra(x("ERROR_MESSAGE")));
        assertTrue(cache.isCached(url));
    }

    @Test
    public void saveCacheOnlyIfChanged() throws Exception {
        Intent save = act("SAVE_CACHE").putExtra(x("FILENAME"), "d.cache").putExtra(x("ONLY_IF_CHANGED"), true);
        // Nothing has changed since start, so ONLY_IF_CHANGED starts no save at all.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        cache.setItemStatus("k", QUEUED);
        service.onStartCommand(save, 0, 3);
        // A change made while that save is in flight is still unsaved when it answers.
        Thread.sleep(2); // the service stamps wall-clock millis
        cache.setItemStatus("k", READY);
        runServices();
        Intent saved = last("SAVED");
        assertEquals("d.cache", saved.getStringExtra(x("FILENAME")));
        // The READY change was stamped after the first save, so this save is not skipped and sends
        // a new SAVED.
        service.onStartCommand(save, 0, 4);
        runServices();
        assertNotSame(saved, last("SAVED"));
        assertEquals(READY, readCache("d.cache").getItemStatus("k"));

        // Everything is saved now, so the same request is skipped again.
        service.onStartCommand(save, 0, 5);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectCacheLoadsFileAndMissingFileIsError() throws Exception {
        writeCache("e.cache", "k");
        // Makes e.cache current and queues its load.
        cache.selectCache("e.cache");
        runServices();
        assertEquals("e.cache", last("LOADED").getStringExtra(x("FILENAME")));
        assertTrue(cache.isCached("k"));
        assertEquals("/music/k.mp3", cache.getFilePath("k"));

        // Loading a file that does not exist ends in an ERROR broadcast, not LOADED.
        service.onStartCommand(act("LOAD_CACHE").putExtra(x("FILENAME"), "missing.cache"), 0, 2);
        runServices();
        assertNotNull(last("ERROR"));

        // A load of a file that is not current ends, so a later load of that name still runs.
        writeCache("other.cache", "k");
        service.onStartCommand(act("LOAD_CACHE").putExtra(x("FILENAME"), "other.cache"), 0, 3);
        runServices();
        cache.selectCache("other.cache");
        writeCache("other.cache", "added");
        // No work has run since selectCache and the rewrite, so any load of other.cache sees the
        // added key.
        service.onStartCommand(act("LOAD_CACHE"), 0, 4);
        runServices();
        assertEquals("other.cache", last("LOADED").getStringExtra(x("FILENAME")));
        assertTrue(cache.isCached("added"));
    }

    @Test
    public void mergeAndDeleteTakesInOldFileOnce() throws Exception {
        writeCache("old.cache", "k");
        cache.setItemStatus("own", QUEUED);
        // Merges old.cache into the current cache, then deletes the file.
        cache.mergeAndDelete("old.cache");
        runServices();

        assertEquals("old.cache", last("LOADED").getStringExtra(x("FILENAME")));
        assertTrue(cache.isCached("k"));
        // Merging keeps the current cache's own items.
        assertTrue(cache.hasItem("own"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        // The file is gone, so a second call has nothing to merge and starts no service.
        cache.mergeAndDelete("old.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedThere() throws Exception {
        cache.selectCache("g1.cache");
        runServices();
        String url = url("/track.mp3");
        assertTrue(cache.download(url));
        // The download stays tagged with g1.cache while g2.cache becomes current.
        cache.selectCache("g2.cache");
        runServices();

        // The finished download was recorded in g1.cache, not in the cache that was current when
        // it finished.
        AudioCacheMap g1 = readCache("g1.cache");
        assertTrue(g1.isCached(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(g1.getFilePath(url)).toPath()));
        assertEquals(url, last("DOWNLOADED").getStringExtra(x("FROM_URI")));
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void controllerSettersShowInQueries() {
        // updateItem sets size and status in one call; the flag makes isCached true whatever the
        // status is.
        cache.updateItem("k", 42, DOWNLOADING);
        cache.setItemFlag("k", true);
        CacheItem item = cache.getItem("k");
        assertEquals(42, item.size);
        assertEquals(DOWNLOADING, item.status);
        assertTrue(cache.isCached("k"));

        cache.setItemSize("k", 7);
        cache.setItemStatus("k", ERROR);
        // STATUS_CHANGE is posted to the main looper, so it is checked only after idling.
        idle();
        assertEquals(7, cache.getItem("k").size);
        assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(x("STATUS")));
        assertFalse(cache.hasItem("none"));
        // Lookups that miss return an empty item, path or key, not null.
        assertEquals("", cache.getItem("none").key);
        assertEquals("", cache.getFilePath("none"));
        assertEquals("", cache.getItemKey("/nowhere"));
    }

    @Test
    public void withoutNetworkNothingDownloadsOrDeletes() throws Exception {
        String url = download();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the controller refuses downloads and deletes outright and starts
        // no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/page.mp3")));
        assertFalse(cache.deleteItem(url));
        assertNull(shadowOf(app).getNextStartedService());
        runServices();
        assertTrue(new File(cache.getFilePath(url)).exists());

        // With the network back, a real download ends the foreground the refused one never held.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The query gives a new cache key, so this is a fresh download; the server's context
        // matches on the path alone.
        assertTrue(cache.download(url("/track.mp3?again")));
        runServices();
        assertNotNull(last("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlResponseIsRefused() throws Exception {
        String url = url("/page.mp3");
        assertTrue(cache.download(url));
        runServices();

        // The text/html content type of page.mp3 makes the download fail despite the 200 status.
        assertEquals(ERROR, cache.getItem(url).status);
        Intent error = last("ERROR");
        assertEquals(url, error.getStringExtra(x("FILE")));
        assertTrue(error.getStringExtra(x("ERROR_MESSAGE")).contains("text/html"));
        // No file is left at the mapped path.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Plays the system's part for the services the cache starts until none is left: cancels reach
     * FileDownloader.onStartCommand before its worker takes up the queued downloads.
     */
    private void runServices() {
        List<Intent> started = new ArrayList<>();
        do {
            started.clear();
            // Idling first runs the work posted to the main looper before the started intents are
            // collected.
            idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(i);
            }
            for (Intent i : started) {
                if (i.getAction() != null && i.getAction().endsWith(".CANCEL")) {
                    worker(i).onStartCommand(i, 0, 1);
                }
            }
            for (Intent i : started) {
                if (i.getAction() == null || !i.getAction().endsWith(".CANCEL")) {
                    // onHandleIntent is protected, hence the reflective call; it runs the work on
                    // the test thread.
                    ReflectionHelpers.callInstanceMethod(worker(i), "onHandleIntent", ClassParameter.from(Intent.class, i));
                }
            }
        } while (!started.isEmpty());
    }

    private IntentService worker(Intent intent) {
        // Keyed by the intent's component class; the first intent of a class builds and creates
        // its service.
        return workers.computeIfAbsent(ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName()),
                type -> Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get());
    }

    /**
     * Downloads the served track in full and returns its URL.
     */
    private String download() {
        String url = url("/track.mp3");
        assertTrue(cache.download(url));
        runServices();
        return url;
    }

    private void serve(String path, String type) {
        // Every path answers 200 with the whole TRACK and its exact length; only the content type
        // differs.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void writeCache(String name, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setFilePath(key, "/music/" + key + ".mp3");
        // Flagged so that the cache loading this file reports the key as cached.
        map.setItemFlag(key, true);
        // Written to the app's files directory, where the service finds cache files by name.
        map.write(app.getFileStreamPath(name));
    }

    private AudioCacheMap readCache(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.read(app.getFileStreamPath(name));
        return map;
    }

    /**
     * Scans all recorded broadcasts and keeps the final match, or returns null when none came.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : seen) {
            if ((P + "AudioCache.broadcast." + broadcast).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    private static Intent act(String action) {
        return new Intent(P + "AudioCache.action." + action);
    }

    private static String x(String extra) {
        return P + "extra." + extra;
    }

    private static void idle() {
        // Runs everything queued on the main looper, including broadcasts sent through
        // LocalBroadcastManager.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
