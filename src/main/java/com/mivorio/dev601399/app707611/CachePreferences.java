/*
 * Gives the cache's storage check and its two switches as static calls. The switches are
 * compile-time constants, so their answers never change while the app runs.
 */
package com.mivorio.dev601399.app707611;

import android.os.Environment;

/**
 * Whether the audio cache can store files, and its two switches. The app has no settings screen
 * for the switches, so they hold their defaults: downloaded files are kept and queued downloads
 * are started.
 */
public final class CachePreferences {
    private static final boolean CACHING_ENABLED = true;
    private static final boolean QUEUE_DOWNLOADS_ENABLED = true;

    private CachePreferences() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        // A read-only or removed card reports a different state string, so this check is false in
        // those cases.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False makes the screens clear the downloaded mark of every cached item.
     */
    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    /**
     * True makes the screens start the downloads of items left QUEUED.
     */
    public static boolean isQueueDownloadsEnabled() {
        return QUEUE_DOWNLOADS_ENABLED;
    }
}
