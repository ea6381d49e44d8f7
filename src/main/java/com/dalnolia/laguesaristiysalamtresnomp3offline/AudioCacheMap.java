/*
 * Holds the in-memory record of tracks, one CacheItem per track URL, kept in insertion order and
 * bounded by a capacity. Past that capacity the oldest entry is evicted and its file deleted.
 * Setters create entries on demand and report status changes to an optional listener, while
 * readers hand out only copies or strings, never live items. merge and read fold other items in
 * under one rule that prefers an entry whose download flag is set. write and read store the map as
 * a JSON array, so a map written and read back into an empty map keeps its order.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps track URLs (keys) to CacheItems: where each track's file is and how its download stands.
 * <p>
 * Past its capacity the map drops its oldest mappings, deleting their files. The loader, saver
 * and updater services use it from their worker threads, so every access holds the map's lock.
 * The listeners are called with that lock held.
 */
public class AudioCacheMap {

    /**
     * Told when a mapping dropped past the capacity had its file deleted, or failed to.
     */
    public interface CacheDeleteListener {
        void onItemDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map that holds nothing: with a capacity of zero it drops every mapping at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Assigned directly by AudioCacheService; either may be null.
    volatile CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    /**
     * Maximum number of entries kept; a put that takes the size above it evicts exactly one entry,
     * the oldest.
     */
    private final int capacity;

    // Insertion order: the first entry is the oldest mapping.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this only after a put adds a new key, so replacing an existing
            // key never evicts. Example: capacity 2 holding A and B; adding C makes the size 3, so
            // A is dropped and its file deleted.
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Deletes the file of a dropped mapping, if it has one, and tells the delete listener.
     */
    private void deleteFile(CacheItem item) {
        // An empty path means no file was assigned, so nothing is deleted and the listener is not
        // told; a path whose file is already gone is skipped the same way.
        if (item.path.length() > 0) {
            File file = new File(item.path);
            if (file.exists()) {
                boolean deleted = file.delete();
                // Read once into a local because the volatile field can be reassigned by another
                // thread between the null check and the call.
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onItemDeleted(item.key, item.path, deleted);
                }
            }
        }
    }

    /**
     * Callers must hold the lock. Adding a new key here can evict the oldest entry, so on a full
     * map a setter on an unknown key costs one other entry.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = items.get(key);
        // Decided before getOrCreate, so a key seen for the first time always counts as changed:
        // setting an unknown key to READY notifies, even though getItemStatus already answered
        // READY.
        boolean changed = (item == null || item.status != status);
        getOrCreate(key).status = status;
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in a mapping this map lacks, or one whose file is downloaded when this map's is not.
     */
    private void mergeItem(CacheItem item) {
        // Callers must hold the lock. The incoming item is stored as is, not copied; replacing an
        // existing key keeps that key's place in the order.
        CacheItem own = items.get(item.key);
        if (own == null || (item.flag && !own.flag)) {
            items.put(item.key, item);
        }
    }

    /**
     * @return true when the key is mapped and its file was downloaded
     */
    public synchronized boolean isCached(String key) {
        // Goes by the flag alone, not the status: an item marked DOWNLOADED without the flag is
        // not cached.
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return a copy of the key's item, or CacheItem.empty() for an unknown key
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * @return the key's status; READY, the status of CacheItem.empty(), for an unknown key
     */
    public synchronized CacheItem.CacheItemStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    /**
     * @return the file path mapped to the key, or "" when there is none
     */
    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * @return the key mapped to the given file path, or "" when there is none
     */
    public synchronized String getItemKey(String path) {
        // Linear scan in insertion order, so when several entries share a path the oldest one's
        // key is returned.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    // The setters below create the mapping when the key is unknown.

    public synchronized void setItemSize(String key, int size) {
        getOrCreate(key).size = size;
    }

    public synchronized void updateItem(String key, int size, CacheItem.CacheItemStatus status) {
        getOrCreate(key).size = size;
        changeStatus(key, status);
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        changeStatus(key, status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        getOrCreate(key).flag = flag;
    }

    public synchronized void setFilePath(String key, String path) {
        getOrCreate(key).path = path;
    }

    /**
     * Public Music directory of the device; the directory may not exist yet.
     */
    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * @return the cache directory plus the URL's file name (its last path segment); a URL without
     * one gets a name made from its hash code
     */
    public String createFilePath(String url) {
        // Example: a URL whose path ends in /a/song.mp3 gives the Music directory plus song.mp3; a
        // URL with no path falls back to the hex hash code of the whole string.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = Integer.toHexString(url.hashCode());
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Takes in the other map's mappings this map lacks. For a key in both, the other map's item
     * wins only when its file is downloaded (flag set) and this map's is not.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock before this map's lock is taken, so the two
        // locks are never held together and two maps merging into each other at once cannot
        // deadlock.
        List<CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (CacheItem item : otherItems) {
                mergeItem(item);
            }
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**
     * Writes every mapping, oldest first, to the file as a JSON array.
     */
    public void write(File file) throws IOException {
        // Items are copied under the lock and serialized and written outside it, so slow file
        // output does not block other threads using the map.
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : copyItems()) {
                JSONObject object = new JSONObject();
                object.put("key", item.key);
                object.put("path", item.path);
                object.put("size", item.size);
                // Stored by enum name and parsed back with valueOf, so renaming a CacheItemStatus
                // constant makes older files fail to read.
                object.put("status", item.status.name());
                object.put("flag", item.flag);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileOutputStream truncates an existing file, so afterwards the file holds only this
        // map's items.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the mappings that write stored in the file and merges them in, as merge does.
     *
     * @throws IOException when the file cannot be read or holds no valid mappings
     */
    public void read(File file) throws IOException {
        // Every entry is parsed before any is merged, so a file with one bad entry leaves the map
        // unchanged.
        List<CacheItem> loaded = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(readText(file));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                loaded.add(new CacheItem(object.getString("key"),
                        object.getString("path"),
                        object.getInt("size"),
                        CacheItem.CacheItemStatus.valueOf(object.getString("status")),
                        object.getBoolean("flag")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown status name
            throw new IOException(e);
        }
        // Merging in file order appends new keys oldest first; when the file brings more new keys
        // than the capacity allows, the earliest ones are evicted again and their files deleted.
        synchronized (this) {
            for (CacheItem item : loaded) {
                mergeItem(item);
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8, the encoding write uses.
     */
    private static String readText(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
