/*
 * Drives the two playlist manager IntentServices through Robolectric and checks what each action
 * reports. Every test registers, via listen, a local receiver that flattens each broadcast into a
 * short string in got and, when a probe is given, a preferences listener that appends the
 * manager's stored status and busy flags to states on each write. Intents run synchronously
 * through run1 or run2, while cancelThen delivers a cancel ahead of the work intent; assertions
 * then compare both recorded lists and the static current playlist. Playlist files are staged
 * either through Playlist.PlaylistLoader or as raw text, so old and damaged content can be tested.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the first manager's broadcast actions; listen also takes its preferences file name
     * from it by dropping the last character.
     */
    private static final String P1 = Audioplayer_1606403041_ac307096b0_PlaylistManager.getPrefsName();
    /**
     * Prefix of the second manager's actions and broadcasts; intent2 appends "action." and the
     * action name to it.
     */
    private static final String P2 = Audioplayer_1606524600_85e9f51d29_PlaylistManager.getActionPrefix();
    /**
     * Key prefix for the second manager's extras, which its test sets by hand rather than through
     * a factory method.
     */
    private static final String X2 = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * Each broadcast received, as describe renders it, in arrival order.
     */
    private final List<String> got = new ArrayList<>();
    /**
     * One probe result per preferences change, so each status write the manager makes appears here
     * in order.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(describe(intent));
        }
    };
    private SharedPreferences prefs;
    /**
     * Unregistered in tearDown; stays null when listen got no probe.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener watcher; // prefs hold listeners weakly

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static on both managers; clearing it keeps one test's playlist
        // out of the next, which the expand-without-playlist and destroy tests rely on.
        Audioplayer_1606403041_ac307096b0_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1606524600_85e9f51d29_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Removes what listen registered so nothing keeps recording after the test; watcher is
        // null when no probe was given, and then there is no listener to remove.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (watcher != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(watcher);
        }
    }

    @Test
    public void loadBroadcastsFreshPlaylistOrWhyNot() throws Exception {
        listen(P1, probe1());
        save("fresh", "f");
        // Dated DAY plus 60000 ms ago, one minute past the 24 h default that applies when LOAD
        // carries no max age, so load1 must report STALE.
        raw("stale", json("old", System.currentTimeMillis() - DAY - 60000));
        // Not JSON, so the load fails with ERROR_LOADING rather than NOT_FOUND.
        raw("damaged", "{not json");
        run1(load1("fresh"));
        // "a" is the only track written by save, so the fresh file became the current playlist.
        assertEquals("a", Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
        // Each name fails in its own way; the empty name is reported through an ERROR broadcast
        // instead of PLAYLIST_NOT_LOADED.
        for (String name : new String[]{"stale", "missing", "damaged", ""}) {
            run1(load1(name));
        }
        run1(Audioplayer_1606403041_ac307096b0_PlaylistManager.createLoadIntent(app, "stale")); // max age 0: any age
        assertEquals(asList("PLAYLIST_LOADED{FILENAME=fresh, PLAYLIST_ID=f}",
                "PLAYLIST_NOT_LOADED{FILENAME=stale, STATUS=STALE}",
                "PLAYLIST_NOT_LOADED{FILENAME=missing, STATUS=NOT_FOUND}",
                "PLAYLIST_NOT_LOADED{FILENAME=damaged, STATUS=ERROR_LOADING}",
                "ERROR{FILENAME=, STATUS=ERROR_LOADING}",
                "PLAYLIST_LOADED{FILENAME=stale, PLAYLIST_ID=old}"), got);
        // Only the first two loads are checked here: each writes LOADING while busy, with the L
        // flag set, and then its outcome.
        assertEquals(asList("LOADING L", "FRESH", "LOADING L", "STALE"), states.subList(0, 4));
        // The final any-age load replaced the current playlist with the stale file's.
        assertEquals("old", Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandAndSaveNeedCurrentPlaylist() throws Exception {
        listen(P1, probe1());
        // Built once and run twice, first without and then with a current playlist; the final true
        // asks for a save to "expanded" after expanding.
        Intent expand = Audioplayer_1606403041_ac307096b0_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, "expanded", true);
        // SAVE with no current playlist fails with ERROR_SAVING and writes no file.
        run1(new Intent(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_SAVE)
                .putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME, "none"));
        run1(expand);
        Playlist current = new Playlist("p", "T");
        current.creator = "me";
        Audioplayer_1606403041_ac307096b0_PlaylistManager.setCurrentPlaylist(current);
        run1(expand);
        // Expanding hands the very same playlist object to AudioService.
        assertSame(Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist(), playerPlaylist());
        assertEquals(asList("ERROR{FILENAME=none, STATUS=ERROR_SAVING}", "ERROR{STATUS=ERROR_EXPANDING}",
                "PLAYLIST_EXPANDED{PLAYLIST_ID=p}", "PLAYLIST_SAVED{FILENAME=expanded}"), got);
        // While expanding, the probe shows E, L and S together, since probe1 counts expanding in
        // both its loading and saving queries.
        assertEquals(asList("SAVING S", "ERROR_SAVING", "EXPANDING E L S", "ERROR_EXPANDING",
                "EXPANDING E L S", "EXPANDED", "SAVING S", "SAVED"), states);
        // Read back from disk, the file keeps the current playlist's creator and holds the three
        // tracks built from the resource arrays.
        Playlist saved = load("expanded");
        assertEquals("me", saved.creator);
        assertEquals(3, saved.tracks.size());
        AudioItem noon = saved.tracks.get(1);
        assertEquals("http://localhost:8000/noon.mp3 Noon Second placeholder track audio/mpeg",
                noon.path + " " + noon.title + " " + noon.description + " " + noon.type);
    }

    @Test
    public void cancelStopsServiceAndLaterWork() throws Exception {
        // No probe, so only broadcasts are recorded.
        listen(P1, null);
        save("fresh", "f");
        Playlist current = new Playlist("p", "T");
        Audioplayer_1606403041_ac307096b0_PlaylistManager.setCurrentPlaylist(current);
        Intent cancel = new Intent(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_CANCEL);
        // The cancel arrives before the load is handled, so the load reports CANCELLED_LOADING
        // instead of loading the fresh file.
        cancelThen(Audioplayer_1606403041_ac307096b0_PlaylistManager.class, cancel, load1("fresh"));
        // Empty file name and no save after expanding; the cancelled expand reports the current
        // playlist's id.
        cancelThen(Audioplayer_1606403041_ac307096b0_PlaylistManager.class, cancel,
                Audioplayer_1606403041_ac307096b0_PlaylistManager.createExpandIntent(app, R.array.playlist_files,
                        R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, "", false));
        assertEquals(asList("ERROR{FILENAME=fresh, STATUS=CANCELLED_LOADING}",
                "ERROR{PLAYLIST_ID=p, STATUS=CANCELLED_EXPANDING}"), got);
        // Neither cancelled action replaced the current playlist, and the stored status is the
        // last cancellation.
        assertSame(current, Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1606403041_ac307096b0_PlaylistManager.getStatus(app));
    }

    @Test
    public void destroyCancelsLoadRunningOnWorker() throws Exception {
        listen(P1, null);
        // A named pipe: opening it blocks until both a reader and a writer have it open, and a
        // read waits until data is written, so the worker's load can be held mid-read. The host's
        // mkfifo command must exit with 0.
        File fifo = app.getFileStreamPath("slow");
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        IntentServiceController<Audioplayer_1606403041_ac307096b0_PlaylistManager> c = Robolectric.buildIntentService(
                Audioplayer_1606403041_ac307096b0_PlaylistManager.class, null).create();
        c.get().onStartCommand(load1("slow"), 0, 1); // queued to the IntentService's own worker thread
        // the fifo opens once the worker's load opens it
        try (OutputStream out = ForkJoinPool.commonPool().submit(() -> new FileOutputStream(fifo)).get(10, SECONDS)) {
            // The worker is now blocked inside the load, so the stored status still reads as
            // loading.
            assertTrue(Audioplayer_1606403041_ac307096b0_PlaylistManager.isLoadingOrExpanding(app));
            // Destroying while the load is in progress must mark it cancelled; the JSON written
            // next lets the blocked read finish so the worker reaches that outcome.
            c.destroy();
            out.write(json("slow", System.currentTimeMillis()).getBytes("UTF-8"));
        }
        // The broadcast is sent from the worker thread and reaches the receiver through the main
        // looper, so the loop idles that looper until something arrives or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; got.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(asList("ERROR{FILENAME=slow, STATUS=CANCELLED_LOADING}"), got);
        // The playlist read after the destroy was dropped, leaving the cleared current playlist
        // null.
        assertNull(Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void secondManagerRunsItsOwnFourActions() throws Exception {
        // This probe uses the second manager's own status query and its single-purpose flag
        // queries.
        listen(P2, () -> flags(Audioplayer_1606524600_85e9f51d29_PlaylistManager.readStatus(app),
                Audioplayer_1606524600_85e9f51d29_PlaylistManager.isExpanding(app),
                Audioplayer_1606524600_85e9f51d29_PlaylistManager.isLoading(app),
                Audioplayer_1606524600_85e9f51d29_PlaylistManager.isSaving(app)));
        save("list", "p");
        run2(intent2("LOAD", "list")); // no max age: the 24 h default
        // The second manager has no EXPAND factory here, so the resource ids and the save flag are
        // set as raw extras under X2.
        Intent expand = intent2("EXPAND", "expanded").putExtra(X2 + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X2 + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X2 + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X2 + "TRACK_TYPES_RES_ID", R.array.playlist_types)
                .putExtra(X2 + "SAVE_AFTER_EXPANDING", true);
        run2(expand);
        assertSame(Audioplayer_1606524600_85e9f51d29_PlaylistManager.getCurrentPlaylist(), playerPlaylist());
        // SAVE writes the current playlist, now the expanded one, to "copy".
        run2(intent2("SAVE", "copy"));
        // The CANCEL intent carries a null FILENAME extra from intent2.
        cancelThen(Audioplayer_1606524600_85e9f51d29_PlaylistManager.class, intent2("CANCEL", null), expand);
        assertEquals(asList("PLAYLIST_LOADED{FILENAME=list, PLAYLIST_ID=p}", "PLAYLIST_EXPANDED{PLAYLIST_ID=p}",
                "PLAYLIST_SAVED{FILENAME=expanded}", "PLAYLIST_SAVED{FILENAME=copy}",
                "ERROR{PLAYLIST_ID=p, STATUS=CANCELLED_EXPANDING}"), got);
        assertEquals(asList("LOADING L", "FRESH", "EXPANDING E L S", "EXPANDED", "SAVING S", "SAVED",
                "SAVING S", "SAVED", "EXPANDING E L S", "CANCELLED_EXPANDING"), states);
        // The copy keeps the artist of the loaded file, while its third track comes from the
        // resource arrays.
        Playlist copy = load("copy");
        assertEquals("A", copy.artist);
        assertEquals("Evening", copy.tracks.get(2).title);
    }

    /** Records the manager's broadcasts and, when probe is given, each stored status as its queries see it. */
    private void listen(String prefix, Supplier<String> probe) {
        // Only these five actions under the given prefix are received.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        if (probe != null) { // each manager's prefs file is its prefix without the dot
            // Drops the prefix's final character to get the preferences file name; the probe then
            // runs on each change to any key in that file.
            prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
            // Ignores which key changed; each write appends one snapshot.
            watcher = (p, key) -> states.add(probe.get());
            prefs.registerOnSharedPreferenceChangeListener(watcher);
        }
    }

    /**
     * Probe for the first manager; its L and S flags include expanding, so an expand shows as "E L
     * S".
     */
    private Supplier<String> probe1() {
        return () -> flags(Audioplayer_1606403041_ac307096b0_PlaylistManager.getStatus(app),
                Audioplayer_1606403041_ac307096b0_PlaylistManager.isExpanding(app),
                Audioplayer_1606403041_ac307096b0_PlaylistManager.isLoadingOrExpanding(app),
                Audioplayer_1606403041_ac307096b0_PlaylistManager.isSavingOrExpanding(app));
    }

    /**
     * Renders a status with its set flags, e.g. LOADING with only loading true gives "LOADING L".
     */
    private static String flags(Enum<?> status, boolean expanding, boolean loading, boolean saving) {
        return status + (expanding ? " E" : "") + (loading ? " L" : "") + (saving ? " S" : "");
    }

    /**
     * Turns a broadcast into its action's last dotted segment followed by its extras keyed by
     * their last segments, e.g. "PLAYLIST_LOADED{FILENAME=fresh, PLAYLIST_ID=f}".
     */
    private static String describe(Intent intent) {
        // TreeMap sorts the keys so the string does not depend on bundle order.
        Map<String, Object> extras = new TreeMap<>();
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            extras.put(key.substring(key.lastIndexOf('.') + 1), bundle.get(key));
        }
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + extras;
    }

    /**
     * Creates the service, runs the intent through onHandleIntent on the test thread and destroys
     * it, so each action has finished before the next statement.
     */
    private void run1(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1606403041_ac307096b0_PlaylistManager.class, intent).create().handleIntent().destroy();
    }

    private void run2(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1606524600_85e9f51d29_PlaylistManager.class, intent).create().handleIntent().destroy();
    }

    /**
     * Delivers cancel through onStartCommand while the service exists but has not yet handled
     * work, checks that this made it stop itself, then handles work on the same instance to
     * observe the cancel's effect.
     */
    private <T extends IntentService> void cancelThen(Class<T> type, Intent cancel, Intent work) {
        IntentServiceController<T> c = Robolectric.buildIntentService(type, work).create();
        c.get().onStartCommand(cancel, 0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.handleIntent().destroy();
    }

    /** The playlist the managers last handed to the player. */
    private static Playlist playerPlaylist() {
        // Reads AudioService's static playlist field directly.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    /** LOAD without the max-age extra (createLoadIntent adds 0: any age). */
    private static Intent load1(String name) {
        return new Intent(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_LOAD)
                .putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME, name);
    }

    /**
     * Builds a second-manager intent; the FILENAME extra is always added, null included.
     */
    private static Intent intent2(String action, String name) {
        return new Intent(P2 + "action." + action).putExtra(X2 + "FILENAME", name);
    }

    /**
     * Writes a playlist with the given id, title "T", artist "A" and one track titled "a" through
     * PlaylistLoader.
     */
    private void save(String name, String id) throws IOException {
        Playlist playlist = new Playlist(id, "T");
        playlist.artist = "A";
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "a", "d", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(app, name);
    }

    /**
     * Reads the file with PlaylistLoader and builds the Playlist from what it loaded.
     */
    private Playlist load(String name) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, name);
        return loader.toPlaylist(app);
    }

    /**
     * Minimal playlist JSON whose timestamp is compared against the max age; its single track has
     * only a path.
     */
    private static String json(String id, long timestamp) {
        return "{\"timestamp\":" + timestamp + ",\"id\":\"" + id + "\",\"title\":\"T\",\"tracks\":[{\"path\":\"x\"}]}";
    }

    /**
     * Writes the text as-is, bypassing PlaylistLoader, so stale or malformed files can be staged.
     */
    private void raw(String name, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
