/*
 * Runs as an IntentService, so load requests are handled one at a time on a worker thread, and
 * results are reported only by broadcast. A missing or empty FILENAME, an unreadable file, or a
 * file whose contents read cannot parse all end in ERROR. A file that does not exist yet becomes a
 * fresh empty map. Every answer carries FILENAME back, so a receiver can tell which request it
 * answers.
 */
package com.mivorio.dev601399.app707611;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME on the worker thread and answers
 * LOADED with FILENAME and the map as AUDIO_CACHE, or CANCELLED or ERROR with FILENAME. A file
 * never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev601399.app707611.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev601399.app707611.extra.FILENAME";

    /**
     * Set when the service is destroyed; a load that ends after it answers CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set before super, so a load still running on the worker thread sees it when it ends.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        // ERROR is checked before cancelled, so a failed read reports ERROR even when the service
        // was destroyed meanwhile.
        if (cache == null) {
            broadcastIntent.setAction(BROADCAST_ERROR);
        } else if (cancelled) {
            broadcastIntent.setAction(BROADCAST_CANCELLED);
        } else {
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
