/*
 * Runs FileMetadata.read on a background thread. doInBackground points a fresh retriever at the
 * first argument, turns a failure to open it into FileMetadata.empty(), and releases the retriever
 * in every case. onPostExecute then hands the result and its picture uri to the listener on the
 * main thread.
 */
package com.mivorio.dev601399.app707611;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file (its path) or of an http track (its uri) with
 * MediaMetadataRetriever.
 */
final class FileMetadataTask extends MetadataTask<String, FileMetadata> {
    private final FileMetadataListener listener;

    FileMetadataTask(FileMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected FileMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read. The http and https forms use the overload that
            // takes a header map, here empty, which accepts a network uri; anything else is
            // treated as a file path.
            if (paths[0].startsWith("http:") || paths[0].startsWith("https:")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return FileMetadata.read(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a file it can't open or read.
            return FileMetadata.empty();
        } finally {
            try {
                // This runs after the result has been computed, on success and on failure alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(FileMetadata track) {
        listener.onFinished(track, track.albumArtUri);
    }
}
