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
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach work that is already running.
 * Each status change is also written to shared preferences, so the static status queries work from
 * other components.
 */
public class Audioplayer_1606403041_ac307096b0_PlaylistManager extends IntentService {
    /**
     * Volatile because it is set on the main thread and read on the worker thread. Nothing in this
     * class sets it back to false, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled; // true once ACTION_CANCEL has been received

    private volatile Playlist.PlaylistLoader store; // used for loading and saving a playlist
    private volatile Playlist.PlaylistExpander expander; // variable used for expanding a playlist
    private LocalBroadcastManager broadcastManager; // used for sending broadcast messages
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // status of the playlist
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * EXPAND and SAVE both work on this value, so a LOAD or setCurrentPlaylist must come first.
     */
    private static Playlist currentPlaylist; // the current Playlist that is loaded

    public Audioplayer_1606403041_ac307096b0_PlaylistManager() {
        super("Audioplayer_1606403041_ac307096b0_PlaylistManager");
    }

    /**
     * Returns the common prefix of this service's names, ending with a dot.
     */
    static public String getPrefsName() {
        // The same string as the shared-preferences file name used by saveStatus and getStatus,
        // plus a trailing dot.
        return "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.";
    }

    /**
     * Indicates whether the last stored status is EXPANDING.
     *
     * @param contextWrapper context of the caller
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the last stored status is LOADING or EXPANDING.
     *
     * @param contextWrapper context of the caller
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The status is read once so both comparisons test the same value.
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the last stored status is SAVING or EXPANDING. Saving may follow expanding.
     *
     * @param contextWrapper context of the caller
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service's context is only
        // usable from onCreate on.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any loading or expanding that may be happening
        Playlist.PlaylistLoader store = this.store; // local copy of the volatile field
        // A save is left to finish. Only a load that is still started or running is marked
        // cancelled. The local copies make the null check and the cancel act on one object even if
        // the worker thread replaces the field.
        if (this.status != PlaylistStatus.SAVING && store != null && (store.isStarted() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        Playlist.PlaylistExpander expander = this.expander; // local copy of the volatile field
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service; such calls do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before the work starts so isLoadingOrExpanding reports true while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);

                // Without EXTRA_MAX_AGE_MILLISECS the limit is one day. createLoadIntent passes 0
                // instead, which accepts any age.
                String filename = intent.getStringExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // CANCEL can arrive from onStartCommand while the load runs, so it is checked
                    // afterwards and overrides the result. A playlist loaded just before the
                    // cancel is not broadcast, and currentPlaylist keeps its old value.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // stopped due to cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Forwards whatever status loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader reported an error
                            // without throwing.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    // empty or invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist nothing is expanded, and the result is ERROR_EXPANDING
                // with a null id.
                Playlist playlist = Audioplayer_1606403041_ac307096b0_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource extras are needed. 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, which is not
                    // caught here.
                    int filesResId = intent.getIntExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    if (this.cancelled) {
                        // expanding was cancelled before it got started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); // construct variable that can expand the playlist
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the source metadata so the expanded playlist keeps
                            // creator, info, annotation and image.
                            this.expander.creator = playlist.creator;
                            this.expander.info = playlist.info;
                            this.expander.annotation = playlist.annotation;
                            this.expander.image = playlist.image;
                            newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build(); // perform the actual expanding
                        }
                    }

                    // Cancellation takes precedence over any playlist that expand managed to
                    // build.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before the broadcast so receivers that call getStatus
                        // see it. The save runs after the broadcast has made newPlaylist current,
                        // and it then moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist.id, newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!this.cancelled) { // a cancel before expanding is already reported
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. A null playlist, or a null or empty
                // filename, gives ERROR_SAVING and an error broadcast.
                Playlist playlist = Audioplayer_1606403041_ac307096b0_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the running job.
            if (Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf() with no start id ends the service even with intents still queued.
                // Pending LOAD, EXPAND and SAVE requests are not processed.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return the current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1606403041_ac307096b0_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the current {@link Playlist}.
     *
     * @param playlist The playlist after either loading or expanding.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606403041_ac307096b0_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename       The file that contains the playlist.
     * @param maxAgeMillisec Maximum age of the stored playlist; 0 or less accepts any age.
     * @return Returns the {@link Playlist}, or null if it is stale, could not be loaded or loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        this.store = new Playlist.PlaylistLoader(); // construct variable that can load the playlist
        try {
            // Taken before loading, so the time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            this.store.load(this, filename); // perform the actual loading
            // On cancellation or a loader error the result stays null and the status is left
            // as it was.
            if (!this.store.isCancelled() && !this.store.hasError()) {
                long ageMillisecs = (now - this.store.timestamp);
                // Example: a timestamp 1000 ms before now with a limit of 86400000 is fresh. A
                // timestamp later than now gives a negative age, which is stale unless the
                // limit is 0 or less.
                if (maxAgeMillisec <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisec)) {
                    playlist = this.store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist is passed to AudioService. It becomes current only
                    // later, in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves the playlist to filename.
     *
     * @param playlist The current playlist.
     * @param filename Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path arrives with EXPANDED. SAVING also makes
            // onDestroy leave this loader running.
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(playlist); // construct variable that can save the playlist
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts the result of calling loadPlaylist(filename) if it was successful.
     *
     * @param filename The playlist's filename.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get this playlist; the
            // intent carries only the filename and id.
            Audioplayer_1606403041_ac307096b0_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that the playlist could not be loaded, along with the current status.
     *
     * @param filename The playlist's filename.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as an enum name, which PlaylistStatus.valueOf turns back into a
        // constant.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1606403041_ac307096b0_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that the playlist has been saved to filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts any error condition.
     *
     * @param filename   The playlist's filename, if known.
     * @param playlistId The playlist's id, if known.
     */
    private void broadcastError(String filename, String playlistId) {
        // Carries the status as it is when the broadcast is sent, so setStatus must be called
        // first. The filename and id extras are left out when null, so receivers must handle their
        // absence.
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an intent that loads the playlist from filename, accepting a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1606403041_ac307096b0_PlaylistManager.class);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, since any limit of 0 or less accepts every
        // timestamp.
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates an intent that expands the current playlist with the tracks of four string-array
     * resources and, if saveAfterExpanding is set and filename is not empty, saves the result to
     * filename.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Intent intent = new Intent(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_EXPAND, null, context, Audioplayer_1606403041_ac307096b0_PlaylistManager.class);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1606403041_ac307096b0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Save the status to shared preferences so it can be retrieved using the static methods of this class that take
     * in a contextWrapper object as a parameter.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts; the stored copy serves the static queries
        // from other components.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Stores the status in shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // This file name and the key "STATUS" must match those read in getStatus.
        SharedPreferences savedValues = getSharedPreferences("com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager", Context.MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is in
                // place before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Gets the Status of the most recent operation.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned while no status has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    // Intent parameters

    /**
     * Maximum age in milliseconds of a stored playlist before it is considered stale; 0 or less accepts any age.
     */

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The name of the playlist file.
     */
    static final String EXTRA_FILENAME = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.FILENAME";

    /**
     * The id of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The resource id corresponding to the file names to expand.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource id corresponding to the titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource id corresponding to the descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource id corresponding to the types of each track.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Indicates whether or not to save the playlist after it has been expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status of the playlist manager when the broadcast was sent.
     */
    static final String EXTRA_STATUS = "com.dalnolia.laguesaristiysalamtresnomp3offline.PlaylistManager.extra.STATUS";

    // intent actions that will come as input to the intent service and result in appropriate broadcasts

    /**
     * Loads the playlist into a current static variable.
     */
    static final String ACTION_LOAD = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.action.LOAD";

    /**
     * Saves the current playlist to a file.
     */
    static final String ACTION_SAVE = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.action.SAVE";

    /**
     * Expands the current playlist with tracks taken from string array resources.
     */
    public static final String ACTION_EXPAND = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.action.EXPAND";

    /**
     * Argument to onStartCommand that results in the loading and/or expanding being cancelled so that the service can
     * stop itself.
     */
    static final String ACTION_CANCEL = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.action.CANCEL";

    // intent actions that result as broadcasts coming as output to this intent service

    /**
     * Message identifying when playlist has finished loading.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Message identifying when playlist has not been loaded.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Message identifying when playlist has been saved.
     */
    static final String ACTION_PLAYLIST_SAVED = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Message identifying when playlist has expanded.
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Message identifying when an error has occurred.
     */
    static final String ACTION_ERROR = "com.dalnolia.laguesaristiysalamtresnomp3offline.Audioplayer_1606403041_ac307096b0.PlaylistManager.broadcast.ERROR";
}
