/*
 * Holds a playlist's metadata and tracks, with two helpers around it. PlaylistLoader writes the
 * playlist to a JSON file in app-private storage and reads it back. Its volatile state moves from
 * PENDING through RUNNING to DONE or FAILED, and a CANCELLED set from another thread stops it
 * between tracks. PlaylistExpander assembles a playlist from parallel arrays and is stopped
 * through its own cancel flag. Both run on the caller's thread, and a cancelled load or expand
 * yields no new playlist.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks with some descriptive metadata.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    /**
     * The list reference is fixed, but load and build fill it through add and addAll, and callers
     * may change it too.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. The file holds one
     * JSON object (UTF-8): "timestamp", the time of saving in milliseconds; the playlist's string
     * fields under their own names (a null field is left out); and "tracks", an array of objects
     * with "path", "title", "description" and "type".
     * <p>
     * load and save run on the caller's thread. Another thread stops them by setting
     * {@link #state} to CANCELLED, which they check between tracks.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until load or save begins, then RUNNING, then DONE or FAILED. CANCELLED, set from
         * outside, is never overwritten.
         */
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen at the next check inside
         * load or save.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch; set by a successful load
         * or save.
         */
        public long timestamp;
        /**
         * Set by the save constructor or by a load that reached DONE; a failed or cancelled load
         * leaves it as it was.
         */
        private Playlist playlist;

        /**
         * Creates a loader for {@link #load}.
         */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader that can {@link #save} the playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from filename. If cancelled it returns early with no playlist.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException                   if the file cannot be read or is damaged
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting returns with neither an exception nor a playlist;
            // the state, still CANCELLED, is what tells this apart from success.
            if (!begin()) {
                return;
            }
            try {
                // A missing file raises FileNotFoundException from openFileInput; the catch below
                // marks it FAILED.
                JSONObject json = new JSONObject(readFile(context, filename));
                // A missing id or title gives null rather than an error, as getString allows.
                Playlist loaded = new Playlist(getString(json, "id"), getString(json, "title"));
                loaded.creator = getString(json, "creator");
                loaded.info = getString(json, "info");
                loaded.annotation = getString(json, "annotation");
                loaded.image = getString(json, "image");
                loaded.artist = getString(json, "artist");
                loaded.artwork = getString(json, "artwork");
                loaded.album = getString(json, "album");
                loaded.genre = getString(json, "genre");
                // A missing or non-array "tracks" throws JSONException, which is reported as a
                // damaged file.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Returning here leaves the state CANCELLED and drops the tracks read so far,
                    // since they are held only in the local loaded.
                    if (this.state == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(getString(track, "path"), getString(track, "title"),
                            getString(track, "description"), getString(track, "type")));
                }
                // Read after the tracks, so a file without a timestamp fails even when its tracks
                // are fine, and neither timestamp nor playlist changes.
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                // The JSONException stays as the cause, and the message names the file.
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                // Rethrown unchanged, so a FileNotFoundException still reaches the caller as that
                // type.
                throw e;
            }
        }

        /**
         * Writes the playlist to filename, replacing the file, with the current time as its
         * timestamp. The file is written only after every track has been converted, so a
         * cancelled save leaves an existing file as it was.
         *
         * @throws InterruptedIOException if cancelled, so a cancelled save is never taken for a
         *                                finished one
         * @throws IOException            if the file cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                throw new InterruptedIOException("Saving " + filename + " cancelled");
            }
            try {
                // One time value goes both into the file and into timestamp, so the two match
                // after a successful save.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", this.playlist.id);
                json.put("title", this.playlist.title);
                // org.json's put removes the key when the value is null, which is how null fields,
                // id and title included, are left out of the file.
                json.put("creator", this.playlist.creator);
                json.put("info", this.playlist.info);
                json.put("annotation", this.playlist.annotation);
                json.put("image", this.playlist.image);
                json.put("artist", this.playlist.artist);
                json.put("artwork", this.playlist.artwork);
                json.put("album", this.playlist.album);
                json.put("genre", this.playlist.genre);
                JSONArray tracks = new JSONArray();
                // An empty track list writes "tracks":[], which load reads back as a playlist with
                // no tracks.
                for (AudioItem item : this.playlist.tracks) {
                    if (this.state == LoadState.CANCELLED) {
                        // InterruptedIOException is an IOException, so it lands in the catch
                        // below, whose end(FAILED) keeps CANCELLED; hasError therefore stays false
                        // for a cancelled save.
                        throw new InterruptedIOException("Saving " + filename + " cancelled");
                    }
                    JSONObject track = new JSONObject();
                    track.put("path", item.path);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Null track fields are left out in the same way as playlist fields, and load
                    // reads them back as null.
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file; cancellation is no longer checked once
                // writing begins.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                // Updated only after the bytes are written and the stream is closed.
                this.timestamp = now;
                end(LoadState.DONE);
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException("Cannot save playlist to " + filename, e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * @param context not needed; kept for the managers' calls
         * @return the loaded playlist, or the one given to save; null if none
         */
        public Playlist toPlaylist(Context context) {
            // With the no-argument constructor this stays null until a load reaches DONE.
            return this.playlist;
        }

        public Playlist getPlaylist(Context context) {
            return toPlaylist(context);
        }

        /**
         * @return true if the last load or save failed with an exception
         */
        public boolean hasError() {
            return this.state == LoadState.FAILED;
        }

        public boolean hasFailed() {
            return hasError();
        }

        public boolean isCancelled() {
            // The loader never sets CANCELLED itself; only a write to state from outside does.
            return this.state == LoadState.CANCELLED;
        }

        /**
         * @return true while load or save has not begun yet (PENDING)
         */
        public boolean isStarted() {
            return this.state == LoadState.PENDING;
        }

        /**
         * @return true while load or save is under way
         */
        public boolean isRunning() {
            return this.state == LoadState.RUNNING;
        }

        /**
         * The second manager's name for {@link #isStarted()}; it asks isLoading() || isSaving()
         * where the first asks isStarted() || isRunning().
         */
        public boolean isLoading() {
            return isStarted();
        }

        /**
         * The second manager's name for {@link #isRunning()}.
         */
        public boolean isSaving() {
            return isRunning();
        }

        /**
         * Moves to RUNNING unless already cancelled.
         *
         * @return false if cancelled
         */
        private boolean begin() {
            // A CANCELLED written before the start wins. Any other state, DONE or FAILED from an
            // earlier run included, becomes RUNNING, so a loader can run again.
            if (this.state == LoadState.CANCELLED) {
                return false;
            }
            this.state = LoadState.RUNNING;
            return true;
        }

        /**
         * Sets the final state, keeping CANCELLED if it was set meanwhile.
         */
        private void end(LoadState result) {
            // save's catch blocks call end(FAILED) even after a cancel, and this check is what
            // keeps CANCELLED visible.
            if (this.state != LoadState.CANCELLED) {
                this.state = result;
            }
        }

        /**
         * All bytes are collected before decoding, so a multi-byte UTF-8 character split across
         * two 8 KB reads still decodes correctly.
         */
        private static String readFile(Context context, String filename) throws IOException {
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            }
        }

        /**
         * @return the string under name, or null if it is missing or JSON null
         */
        private static String getString(JSONObject json, String name) throws JSONException {
            // isNull is true both for a missing name and for JSON null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a playlist from parallel string arrays, one track per file. expand runs on the
     * caller's thread; {@link #cancel()} from another thread stops it before the next track.
     */
    public static class PlaylistExpander {
        /**
         * Fixed at construction; the public metadata fields below are copied by build as they are
         * at that moment.
         */
        private final String id;
        private final String title;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that the loop in expand sees a cancel made on another thread before its next
         * track.
         */
        private volatile boolean cancelled;
        /**
         * PENDING, RUNNING while expand runs, then DONE; cancellation is kept in its own flag so
         * that the end of a run cannot overwrite it.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files. titles, descriptions and trackTypes are matched by
         * index; an entry past the end of its array is null.
         *
         * @return this expander, for {@link #build()}
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call appends to the same list, so calling expand twice gives the tracks of both
            // calls.
            this.state = PlaylistLoader.LoadState.RUNNING;
            // The cancel check sits in the loop condition: with three files and a cancel after the
            // first track, one track is added, though build then returns null anyway.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                // Example: three files and two titles give the third track a null title.
                this.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            // Set even when the loop was cut short, so isRunning turns false either way.
            this.state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return expand(files, titles, descriptions, trackTypes);
        }

        /**
         * @return the playlist with the metadata fields and the tracks added so far, or null if
         * cancelled
         */
        public Playlist build() {
            // A cancel made at any time before build wins, even one made after expand completed.
            if (this.cancelled) {
                return null;
            }
            // Each call builds a new Playlist. addAll copies the item references into its list, so
            // later expand calls leave a built playlist's list unchanged, while the AudioItems
            // themselves are shared.
            Playlist playlist = new Playlist(this.id, this.title);
            playlist.creator = this.creator;
            playlist.info = this.info;
            playlist.annotation = this.annotation;
            playlist.image = this.image;
            playlist.artist = this.artist;
            playlist.artwork = this.artwork;
            playlist.album = this.album;
            playlist.genre = this.genre;
            playlist.tracks.addAll(this.tracks);
            return playlist;
        }

        public void cancel() {
            // One-way: nothing resets the flag, so the expander stays cancelled.
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * @return true while expand has not begun yet
         */
        public boolean isStarted() {
            return this.state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isPending() {
            return isStarted();
        }

        /**
         * @return true while expand is under way
         */
        public boolean isRunning() {
            return this.state == PlaylistLoader.LoadState.RUNNING;
        }

        private static String entry(String[] values, int index) {
            // Example: entry({"a"}, 1) is null.
            return index < values.length ? values[index] : null;
        }
    }
}
