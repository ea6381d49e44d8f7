/*
 * Plays one file at a time in a started service with a single MediaPlayer, and stops itself when a
 * track ends or fails to open. Playlist reports arrive from worker threads through static calls.
 * Each call stores the playlist, then posts to the main thread, where the static instance and the
 * playing track's playlist id are compared. A track keeps playing only while every newly reported
 * playlist has the id of the one current when it started.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * The app's player: plays one local file at a time with MediaPlayer, started with
 * {@link #ACTION_PLAY} and the file's path in {@link #EXTRA_PATH}. The playlist managers report
 * every playlist they load or expand; one whose id differs from that of the playlist the playing
 * track came from stops playback.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";

    static final String ACTION_PLAY = "com.dalnolia.laguesaristiysalamtresnomp3offline.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.dalnolia.laguesaristiysalamtresnomp3offline.AudioService.extra.PATH";

    /**
     * The playlist last loaded or expanded. Written on the managers' worker threads.
     */
    private static volatile Playlist playlist;
    /**
     * The running service, if any. Set and read on the main thread only.
     */
    private static AudioService instance;

    /**
     * The player of the current track, null when nothing plays.
     */
    MediaPlayer player;
    /**
     * Id of the playlist that was current when the playing track started, or null.
     */
    private String playlistId;

    /**
     * Called by the playlist managers, on their worker threads, with the playlist they loaded.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        setPlaylist(loaded);
    }

    /**
     * Called by the playlist managers, on their worker threads, with the playlist they expanded.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        setPlaylist(expanded);
    }

    /**
     * Keeps newPlaylist and, on the main thread, stops playback of a track from another playlist.
     */
    private static void setPlaylist(final Playlist newPlaylist) {
        // Stored before posting, so a later play call reads the newest playlist even if the posted
        // check has not run yet.
        playlist = newPlaylist;
        new Handler(Looper.getMainLooper()).post(() -> {
            final AudioService service = instance;
            // Example: a track started under playlist id shipped keeps playing when shipped is
            // reported again and stops when any other id arrives; nothing happens when no track
            // plays or it started with no playlist known.
            if (service != null && service.playlistId != null && newPlaylist != null
                    && !service.playlistId.equals(newPlaylist.id)) {
                service.stop();
                service.stopSelf();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, plays nothing and leaves the service as it was.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // The service is not recreated after being killed, so playback never resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; control goes only through start intents and the static
        // playlist calls.
        return null;
    }

    @Override
    public void onDestroy() {
        stop();
        instance = null;
        super.onDestroy();
    }

    /**
     * Replaces whatever plays with the file at path.
     */
    private void play(final String path) {
        // Releases the previous player first, so two tracks never play at once.
        stop();
        // Read before preparing, so the track is tied to the playlist that was current when play
        // began.
        final Playlist current = playlist;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare is synchronous and runs on the main thread, which onStartCommand uses, until
            // the file is ready.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + path, e);
            mediaPlayer.release();
            stopSelf();
            return;
        }
        // When the track ends, its player is released and the service stops itself.
        mediaPlayer.setOnCompletionListener(mp -> {
            stop();
            stopSelf();
        });
        mediaPlayer.start();
        player = mediaPlayer;
        // Set only after start, so a failed open leaves playlistId null, as stop left it.
        playlistId = current != null ? current.id : null;
    }

    /**
     * Stops and releases the player, if any.
     */
    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared along with the player, so the check posted by setPlaylist ignores a service that
        // plays nothing.
        playlistId = null;
    }
}
