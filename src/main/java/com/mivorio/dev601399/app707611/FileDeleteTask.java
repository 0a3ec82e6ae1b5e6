/*
 * Deletes files off the main thread through AsyncTask. doInBackground tries every path, and
 * onPostExecute passes the combined result to the callback.
 */
package com.mivorio.dev601399.app707611;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths on a background thread and tells the callback on the main
 * thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // A failed delete doesn't stop the loop, so every path is still tried; with no paths at
        // all the result stays true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
