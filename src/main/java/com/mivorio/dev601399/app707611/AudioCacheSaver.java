/*
 * Handles save requests one at a time on the IntentService's worker thread, replacing the private
 * file with the map's write form so AudioCacheLoader can read it back. The answer starts as ERROR
 * and turns to SAVED or CANCELLED only once the whole map has been written.
 */
package com.mivorio.dev601399.app707611;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME on the worker thread and answers
 * SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev601399.app707611.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev601399.app707611.extra.FILENAME";

    /**
     * Set when the service is destroyed; a save that ends after it answers CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        // A missing name or map skips writing and answers ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any earlier contents rather than appending to them.
            try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                cache.write(out);
                // Cancellation is checked only after writing, so a CANCELLED save has still
                // replaced the file.
                action = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
