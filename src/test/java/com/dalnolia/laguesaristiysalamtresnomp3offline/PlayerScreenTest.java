/*
 * Runs the player screen as a launcher would, with ServiceDriver standing in for the system, and
 * checks the track list, playing a picked track, and the tag dialog. Each test writes the saved
 * playlist it needs before start. start lays the list out so that rows can be read and clicked. A
 * track counts as cached through an empty file that is flagged and mapped in the screen's cache;
 * other URLs go through a real download attempt.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * A URL that is never fetched; tests make it count as downloaded through cache.
     */
    private static final String CACHED = "http://localhost:8000/cached.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceDriver driver;
    private ActivityController<Audioplayer_1606524600_85e9f51d29> controller;
    private Audioplayer_1606524600_85e9f51d29 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The app keeps these in static fields, which outlive a test under Robolectric.
        AudioCacheService.registerCache("audio_cache", null);
        // Cleared so that a playlist left by an earlier test is not shown.
        Audioplayer_1606403041_ac307096b0_PlaylistManager.setCurrentPlaylist(null);
        driver = new ServiceDriver();
    }

    @After
    public void tearDown() {
        // Only tests that called start have an activity to destroy.
        if (controller != null) {
            controller.destroy();
        }
        driver.destroy();
    }

    @Test
    public void firstStartListsTheShippedPlaylistAndSavesIt() throws Exception {
        start();
        // With no saved file, the screen lists the titles shipped as resources.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles());
        // Waits until the manager has written the shipped playlist out.
        driver.runUntil(() -> Audioplayer_1606403041_ac307096b0_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reads back the file saved under that name, apart from the screen.
        loader.load(app, "playlist");
        final List<String> paths = new ArrayList<>();
        loader.toPlaylist(app).tracks.forEach(track -> paths.add(track.path));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_files)), paths);
    }

    @Test
    public void listsTheSavedPlaylistAndPlaysAPickedCachedTrackOrShowsItsDownloadError() throws Exception {
        // Track 1 points at a port that nothing listens on.
        savePlaylist(CACHED, "http://localhost:1/x.mp3");
        start();
        assertEquals(Arrays.asList("Track 0", "Track 1"), titles());
        // cache needs the cache the screen registers, so it is called only after start.
        final String path = cache(CACHED);

        list.getChildAt(0).performClick();
        driver.runUntil(() -> driver.player() != null);
        // The player's source is the local file, not the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(driver.player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(driver.player()).getState());
        // Playing a track puts its title in the screen title.
        assertEquals("Track 0", screen.getTitle().toString());

        // Nothing listens on port 1: FileDownloader fails, and its message is the toast.
        list.getChildAt(1).performClick();
        driver.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed download leaves the item in ERROR.
        assertEquals(CacheItem.CacheItemStatus.ERROR, driver.cache.getItem("http://localhost:1/x.mp3").status);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void longPressShowsTheTagsOfTheTrack() throws Exception {
        savePlaylist(CACHED, "http://localhost:8000/other.mp3", "http://localhost:8000/damaged.mp3");
        start();
        final String path = cache(CACHED);
        // The retriever shadow answers these tags for the cached file's path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");

        assertEquals("Title: Track 0\nArtist: Artist A\nAlbum: Album B\nGenre: Genre C\nPath: " + CACHED, tags(0));
        // The flag stays set while the tags dialog is open; the positive button clears it.
        assertTrue(screen.editingTags);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.runUntil(() -> !screen.editingTags);

        // Not cached: title and path alone.
        assertEquals("Title: Track 1\nPath: http://localhost:8000/other.mp3", tags(1));

        // A file the retriever cannot read: the toast instead of dialog 2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache("http://localhost:8000/damaged.mp3")),
                new IllegalArgumentException("damaged"));
        list.getChildAt(2).performLongClick();
        driver.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // no dialog 2 after it
    }

    /**
     * Long-presses track i and answers the message of the tags dialog that follows the progress
     * dialog.
     */
    private String tags(final int i) throws Exception {
        // Kept so that the new tags dialog can be told apart from any earlier one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getChildAt(i).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // ProgressDialog extends AlertDialog, so the progress dialog must be excluded as well as
        // the previous dialog.
        driver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Writes the playlist file the screen loads, one track "Track i" per URL.
     */
    private void savePlaylist(final String... urls) throws Exception {
        final Playlist playlist = new Playlist("saved", "Saved");
        for (int i = 0; i < urls.length; i++) {
            playlist.tracks.add(new AudioItem(urls[i], "Track " + i, null, "audio/mpeg"));
        }
        // Saved under the same name the first test reads back, which is the file the screen lists
        // at start.
        new Playlist.PlaylistLoader(playlist).save(app, "playlist");
    }

    /**
     * Starts the screen as Android starts a launcher, waits for its list and its bound cache, and
     * lays the list out.
     */
    private void start() throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(Audioplayer_1606524600_85e9f51d29.class, launcher).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.track_list);
        // Both the adapter and the cache registered under "audio_cache" must exist before tests
        // click rows or call cache.
        driver.runUntil(() -> list.getAdapter() != null && AudioCacheService.findCache("audio_cache") != null);
        // Measuring and laying out creates the row views that titles and the clicks use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private List<String> titles() {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Marks url cached in the screen's cache with a real file, as a finished download leaves it.
     */
    private String cache(final String url) throws Exception {
        // Named by the URL's hash so each URL gets its own file; createNewFile fails the test if
        // that file already exists.
        final File file = new File(app.getFilesDir(), Integer.toHexString(url.hashCode()) + ".mp3");
        assertTrue(file.createNewFile());
        // The flag is set through the driver's controller, and the path on the registered cache
        // map.
        driver.cache.setItemFlag(url, true);
        AudioCacheService.findCache("audio_cache").setFilePath(url, file.getPath());
        return file.getPath();
    }
}
