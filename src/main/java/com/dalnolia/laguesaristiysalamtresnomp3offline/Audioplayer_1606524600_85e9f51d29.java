/*
 * Drives the player screen. On create it asks the playlist manager to load the saved playlist and
 * binds AudioCacheService. When nothing was saved, the receiver builds a playlist from the shipped
 * resource arrays and has the manager expand it; otherwise the list is filled from the manager's
 * current playlist. A tap hands the track to TrackLoader with the bound controller and, when a
 * file comes back, starts AudioService with its path. A long press reads the cached file's tags on
 * a worker thread and shows them in a managed dialog, and all tag state and dialogs are touched
 * only on the UI thread.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The player screen. It lists the tracks of the current playlist (the saved one, or the shipped
 * one the first time), plays a picked track once the cache holds it, and shows the tags of a
 * long-pressed track.
 */
@SuppressWarnings("deprecation") // showDialog, ProgressDialog: the managed dialogs 2 and 3
public class Audioplayer_1606524600_85e9f51d29 extends Activity {
    /**
     * The app's playlist file; the manager writes it after expanding the shipped arrays.
     */
    private static final String PLAYLIST_FILE = "playlist";
    /**
     * Id of the playlist built from the shipped arrays; AudioService compares playlist ids to
     * decide whether a playing track still belongs to the current list.
     */
    private static final String PLAYLIST_ID = "shipped";
    /**
     * The cache file that records the downloaded tracks.
     */
    private static final String CACHE_FILE = "audio_cache";

    private static final int DIALOG_TAGS = 2;
    private static final int DIALOG_READING_TAGS = 3;

    /**
     * Message of the last failed load, shown when a load ends without a file.
     */
    String errorMessage;
    // The tags dialog DIALOG_TAGS shows, set by the tag callbacks.
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagGenre;
    String tagComment;
    String tagPath;
    /**
     * True while the tags dialog is open.
     */
    boolean editingTags;

    private String tagText; // the text of the tags dialog
    private Thread tagReader; // reads the tags of a long-pressed track
    private AudioCacheController controller; // null until AudioCacheService is bound
    private RecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three manager actions listed by the filter in onCreate reach this receiver,
            // so anything that is not NOT_LOADED is LOADED or EXPANDED.
            if (Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist: build one from the shipped arrays and save it for next time.
                Audioplayer_1606403041_ac307096b0_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_ID, getString(R.string.playlist_title)));
                startService(Audioplayer_1606403041_ac307096b0_PlaylistManager.createExpandIntent(context,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_types, PLAYLIST_FILE, true));
            } else {
                // LOADED or EXPANDED: the manager made the playlist current before broadcasting.
                trackList.setAdapter(new TrackAdapter(
                        Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist().tracks));
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assigning getService to an AudioCacheController relies on AudioCacheService
            // implementing that interface and on its binder being a ServiceBinder.
            controller = ((ServiceBinder<AudioCacheService>) service).getService();
            // Runs in the same main-thread callback that sets controller, so no tap can reach the
            // cache before CACHE_FILE is selected.
            controller.selectCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While controller is null, taps do nothing and long presses show only the title and
            // URL.
            controller = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_screen);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        final IntentFilter filter = new IntentFilter(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1606403041_ac307096b0_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the result broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1606403041_ac307096b0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the activity goes away, so a late playlist broadcast cannot touch
        // this screen's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id; showDialog then reuses the built dialog as is until removeDialog
        // discards it.
        if (id == DIALOG_READING_TAGS) {
            final android.app.ProgressDialog dialog = new android.app.ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        } else if (id == DIALOG_TAGS) {
            // The message is fixed when the dialog is built, so tagText must be set and the old
            // dialog removed, as forgetTagsDialog does, before each showDialog.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(tagText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(d -> editingTags = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Gets item ready to play offline; the answer reaches {@link #play}.
     */
    private void loadTrack(final AudioItem item) {
        // A new TrackLoader per tap; a tap before the service is bound is ignored.
        if (controller != null) {
            new TrackLoader(this, controller).load(item, new TrackLoadCallback(item));
        }
    }

    /**
     * Plays the loaded file of item, or shows why there is none.
     */
    private void play(final AudioItem item, final LoadResult result) {
        // A null path means the load gave no file, so the toast shows the message onStatus last
        // kept for a refused or failed load.
        if (result.path != null) {
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, result.path));
            setTitle(item.title);
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows DIALOG_READING_TAGS while the tags of item's cached file are read on a worker thread,
     * then the tags dialog, or a message when the read fails.
     */
    private void readTags(final AudioItem item) {
        // A long press while a read still runs is ignored; the completion tasks clear tagReader,
        // and after an error the finished thread is no longer alive.
        if (tagReader != null && tagReader.isAlive()) {
            return; // one read at a time
        }
        // Resolved on the UI thread before the worker starts, since controller is changed there; a
        // null path sends the read straight to NoTrackInfoTask.
        final String path = controller != null && controller.isCached(item.path)
                ? controller.getFilePath(item.path) : null;
        showDialog(DIALOG_READING_TAGS);
        tagReader = new Thread(() -> {
            // A cache record whose file has since been deleted is handled like an uncached track.
            if (path == null || !new File(path).exists()) {
                runOnUiThread(new NoTrackInfoTask(item));
                return;
            }
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // Only artist, album and genre are read from the file; TrackInfoCallback takes the
                // title and path from the playlist item.
                final TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Results are posted to the UI thread because the dialogs and tag fields belong to
                // it.
                runOnUiThread(() -> new TrackInfoCallback(item).onComplete(info));
            } catch (RuntimeException e) {
                // A RuntimeException, such as setDataSource rejecting the file, ends in the error
                // toast instead of the tags.
                runOnUiThread(new TrackInfoErrorTask());
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing left to free
                }
            }
        });
        tagReader.start();
    }

    /**
     * Drops the tags dialog, so that it is built anew with the next tags.
     */
    private void forgetTagsDialog() {
        // Without this, showDialog would reshow the dialog built for the previous track, with its
        // old text.
        removeDialog(DIALOG_TAGS);
    }

    /**
     * Builds the text of the tags dialog from the tag fields, one "label: value" line per tag that
     * has a value.
     */
    private void buildTagText() {
        // Needs a label for each of the six values, in the same order; a label is read only when
        // its value is set.
        final String[] labels = getResources().getStringArray(R.array.tag_labels);
        final String[] values = {tagTitle, tagArtist, tagAlbum, tagGenre, tagComment, tagPath};
        final StringBuilder text = new StringBuilder();
        // Example: with title A and path B set and the other four empty, the text is labels[0]: A,
        // a newline, then labels[5]: B, with no blank lines for the empty tags.
        for (int i = 0; i < values.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(labels[i]).append(": ").append(values[i]);
            }
        }
        tagText = text.toString();
    }

    /**
     * Hands the load result for the captured item on to play.
     */
    final class TrackLoadCallback implements TrackLoader.ResultCallback {
        final AudioItem item;

        TrackLoadCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(final LoadResult result) {
            // Plays the item captured when the row was tapped, so each tap's result goes to its
            // own track.
            play(item, result);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only these two codes overwrite errorMessage; any other code leaves it unchanged.
            if (code == TrackLoader.STATUS_REFUSED || code == TrackLoader.STATUS_ERROR) {
                errorMessage = message;
            }
        }
    }

    final class TrackInfoCallback implements CompletionCallback {
        final AudioItem item;

        TrackInfoCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onComplete(TrackInfo trackInfo) {
            // Closes DIALOG_READING_TAGS, fills the tag fields for the captured item and then
            // opens DIALOG_TAGS with them.
            removeDialog(DIALOG_READING_TAGS);
            forgetTagsDialog();
            // The path shown is the track's URL, not the cached file's path.
            tagTitle = item.title;
            if (trackInfo != null) {
                tagArtist = trackInfo.artist;
                tagAlbum = trackInfo.album;
                tagGenre = trackInfo.genre;
            } else {
                tagArtist = "";
                tagAlbum = "";
                tagGenre = "";
            }
            tagComment = "";
            tagPath = item.path;
            buildTagText();
            editingTags = true;
            // Cleared so the next long press can start a new read.
            tagReader = null;
            showDialog(DIALOG_TAGS);
        }
    }

    /**
     * Used when no track info is available: only title and path come from the item, and the other tag
     * fields are emptied before DIALOG_TAGS opens.
     */
    final class NoTrackInfoTask implements Runnable {
        final AudioItem item;

        NoTrackInfoTask(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as TrackInfoCallback with empty tags, so both routes leave the dialogs
            // and tag fields in the same state.
            removeDialog(DIALOG_READING_TAGS);
            forgetTagsDialog();
            tagReader = null;
            tagTitle = item.title;
            tagArtist = "";
            tagAlbum = "";
            tagGenre = "";
            tagComment = "";
            tagPath = item.path;
            buildTagText();
            editingTags = true;
            showDialog(DIALOG_TAGS);
        }
    }

    /**
     * Reports a failed tag read. tagReader is left set, but its thread has ended, so readTags
     * still accepts the next long press.
     */
    final class TrackInfoErrorTask implements Runnable {
        @Override
        public final void run() {
            // DIALOG_READING_TAGS is closed first.
            removeDialog(DIALOG_READING_TAGS);
            Toast.makeText(Audioplayer_1606524600_85e9f51d29.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * One text item per track, showing its title: a click plays the track, a long click shows its
     * tags.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(final List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                    getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
            };
            holder.itemView.setOnClickListener(v -> {
                // The position is looked up at click time because holders are reused for other
                // rows; NO_POSITION means the row is no longer in the adapter.
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    loadTrack(tracks.get(position));
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    readTags(tracks.get(position));
                }
                // Returning true consumes the long press, so it does not also count as a click.
                return true;
            });
            return holder;
        }

        /**
         * Assumes the root view of R.layout.track_item is a TextView; any other root fails the
         * cast.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
