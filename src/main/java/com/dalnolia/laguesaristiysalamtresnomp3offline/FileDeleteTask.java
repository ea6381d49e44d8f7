/*
 * Removes a file off the main thread: doInBackground deletes the path, and onPostExecute hands the
 * result to the callback on the main thread.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background: execute(path). The callback is told on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete yields false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
