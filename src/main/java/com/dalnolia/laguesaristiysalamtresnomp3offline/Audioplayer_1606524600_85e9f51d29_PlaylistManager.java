/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, each
 * arriving as an intent. A load reads a file through a new PlaylistLoader and rejects it if too
 * old; an expand builds a larger playlist from string-array resources, starting from the current
 * playlist. Both store their result in a static current playlist and announce it through local
 * broadcasts, and a save writes that playlist to a file. Each step writes a LoadStatus to both a
 * field and shared preferences, so the static isLoading, isSaving and isExpanding checks work from
 * any context. A cancel intent is intercepted on the main thread in onStartCommand, which flags
 * the running loader and expander; onHandleIntent checks those flags once its work returns.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist in the
 * background.
 * <p>
 * Intents must be sent using
 * {@link android.content.Context#startService(android.content.Intent)}.
 *
 * @see IntentService
 */
public class Audioplayer_1606524600_85e9f51d29_PlaylistManager extends IntentService {

    // ACTIONS
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Every action and broadcast string is built from getActionPrefix(), so senders and receivers
     * must use the same prefix.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // EXTRA KEYS
    private static final String EXTRA_FILENAME = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.STATUS";
    /**
     * A load's age limit in milliseconds: onHandleIntent uses one day when the extra is absent,
     * and 0 turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These resource ids name string arrays read by the expand action; a missing id becomes 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the file name is an empty string; a null file name still lets the save run, and
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.demodev.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // BROADCASTS
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes uncancelled but yields no playlist, with the status name that
     * explains why.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the current status name plus the file name or playlist id when the caller knows
     * them.
     */
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Preferences
    private static final String PREFS_NAME = "com.demodev.laguesaristiysalamtresnomp3offline.Audioplayer_1606524600_85e9f51d29.PlaylistManager";
    /**
     * The enum name stored under this key lets the static status checks read the state without a
     * service instance.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * A new loader is made for each load or save and kept here so that onStartCommand and
     * onDestroy, which run on the main thread, can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the most recent expander, so that a cancel can reach it and later checks can see its
     * cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true only by a cancel intent, and nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last status written to preferences, read when filling broadcast extras.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Null until onCreate runs, and every broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Constructor for the PlaylistManager used for loading
     * and saving playlists in background.
     */
    public Audioplayer_1606524600_85e9f51d29_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1606524600_85e9f51d29_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for loading a playlist
     *
     * @param context  the current context
     * @param filename the file name
     * @return an intent that can be sent using
     * {@link android.content.Context#startService(android.content.Intent)}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes the intent reach this service.
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1606524600_85e9f51d29_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Sending 0 turns off the staleness test in loadPlaylist, which the handler would
        // otherwise set to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Uses the playlist store object to load the playlist. Creates a new store
     * each time.
     *
     * @param filename        the file name
     * @param maxAgeMillisecs the max age
     * @return the playlist loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Assigned to the field before loading so a cancel arriving during load() can flag this
        // very loader.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            // The playlist's age is measured against the moment loading began.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);

            // A cancelled or failed load returns null without changing the status; onHandleIntent
            // detects the cancel itself.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                final long age = now - playlistStore.timestamp;

                // For example, with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                // now, the age exceeds the limit and the load becomes STALE. A timestamp later
                // than now also counts as stale, and a limit of 0 skips the test.
                if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }

                playlist = playlistStore.getPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told of the new playlist before onHandleIntent stores it and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (final FileNotFoundException e) {
            // A missing file gets its own status; this catch comes before the IOException one
            // because FileNotFoundException is a subclass.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the previous saved status of the service
     *
     * @param cw the context
     * @return the status previously saved
     */
    static LoadStatus readStatus(final ContextWrapper cw) {
        // Stays UNKNOWN when the preferences or the key are absent.
        LoadStatus status = LoadStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored text matches no constant.
            status = LoadStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Shared prefix of all action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.demodev.laguesaristiysalamtresnomp3offline.Audioplayer_1606524600_85e9f51d29.PlaylistManager.";
    }

    /**
     * Replaced after each successful load or expand.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1606524600_85e9f51d29_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Uses the playlist store object to save the playlist. Creates a new store
     * each time.
     *
     * @param playlist the playlist
     * @param filename the file name
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist, or a null or empty name, ends as ERROR_SAVING with an error
        // broadcast that has no playlist id.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // This constructor wraps the given playlist for writing instead of reading.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            try {
                playlistStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendPlaylistSaved(filename);
                // Returning here skips the error reporting below, so that reporting runs only
                // after an IOException.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }

            setStatus(LoadStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Sets the status and saves it to prefs
     *
     * @param status the status to set
     */
    private void setStatus(final LoadStatus status) {
        // The field and the preferences are kept in step, so the broadcasts and the static checks
        // see the same state.
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Sends broadcast to say playlist was saved
     *
     * @param filename the file name
     */
    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the status to prefs
     *
     * @param key    the status key
     * @param status the status itself
     */
    private void writeStatus(final String key, final LoadStatus status) {
        // commit() writes synchronously, so the new status can be read from other components as
        // soon as setStatus returns.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a error with both the playlist ID and file name
     *
     * @param filename   the file name
     * @param playlistId the play list id
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status recorded just before the error explains its cause.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Checks if service is expanding or not
     *
     * @param cw the context
     * @return is expanding or not
     */
    static boolean isExpanding(final ContextWrapper cw) {
        // Reads the persisted status, so it needs no running service instance.
        return readStatus(cw) == LoadStatus.EXPANDING;
    }

    /**
     * Checks if service is loading (including expanding) or not
     *
     * @param cw the context
     * @return loading or not
     */
    static boolean isLoading(final ContextWrapper cw) {
        LoadStatus status = readStatus(cw);
        // Expanding also counts as loading.
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * Checks if service is saving (including expanding) or not
     *
     * @param cw the context
     * @return saving or not
     */
    static boolean isSaving(final ContextWrapper cw) {
        LoadStatus status = readStatus(cw);
        // Expanding also counts as saving, since an expand may end with a save.
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate always runs before onHandleIntent, and every broadcast depends
        // on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        if ((status != LoadStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load action
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts so isLoading reports true to other
                // components while the file is read.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, though createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading because cancels arrive on the
                    // main thread while the worker is busy. If a cancel was flagged, the result is
                    // discarded even when a playlist was read.
                    final boolean loadCancelled = (playlistStore != null) && playlistStore.isCancelled();
                    final boolean expandCancelled = (expander != null) && expander.isCancelled();

                    if (cancelled || loadCancelled || expandCancelled) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING or, after a
                            // silent loader failure, still LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty file name never reaches the loader.
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            // Expand action
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                Resources res;

                // Expansion always starts from the current playlist; if there is none, the final
                // branch reports ERROR_EXPANDING with neither a file name nor an id.
                final Playlist current = getCurrentPlaylist();

                if (current != null) {
                    final String playlistId = current.id;
                    // Resources.getStringArray throws for an invalid id, so a missing id (0) only
                    // fails when the arrays are read.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, the file name "" gives false whatever the flag is, while null
                    // leaves just the flag.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel before the work reports once here, and the check at the final
                    // else-if keeps it from being reported a second time.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, current.id);
                    } else {
                        res = getResources();

                        if (res != null) {
                            // A new expander per request, placed in the field so that a cancel can
                            // reach it while build() runs. The copied fields keep the current
                            // playlist's artist, artwork, album and genre.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.title);

                            // Carry the playlist attributes over to the expanded playlist
                            this.expander.artist = current.artist;
                            this.expander.artwork = current.artwork;
                            this.expander.album = current.album;
                            this.expander.genre = current.genre;
                            // The four arrays are passed in this fixed order: files, titles,
                            // descriptions and track types.
                            playlist = this.expander
                                    .addTracks(res.getStringArray(filesResId),
                                            res.getStringArray(titlesResId),
                                            res.getStringArray(descriptionsResId),
                                            res.getStringArray(trackTypesResId))
                                    .build();
                        }
                    }

                    // A cancel that lands while building overrides a finished result.
                    final boolean expansionCancelled = (expander != null) && expander.isCancelled();

                    if (expansionCancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the current
                        // one and is broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);

                        // The save runs on the same worker thread right away, moving the status
                        // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) { // a cancel before expanding is already reported
                        // Reached when getResources() returned null or build() produced no
                        // playlist.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            // Save action
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or
                // file name.
                setStatus(LoadStatus.SAVING);

                final Playlist current = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(current, filename);
            }
            // Cancel action, handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, so a cancel can reach work already
        // running in onHandleIntent instead of waiting in the queue behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service triggers onDestroy; the current handler still runs to its end.
            stopSelf();
        }

        // The cancel intent is still queued, and when handled the empty cancel branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
