/*
 * Holds the cache record for one downloaded uri: its file name, its progress, its CacheState, and
 * a downloaded flag that is kept apart from the state.
 */
package com.mivorio.dev601399.app707611;

/**
 * One entry of the audio cache: where the download of a uri is kept, how far it got, and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * File name under the cache folder, or "" when none was given.
     */
    public String fileName = "";
    public int progress;
    public CacheState state = CacheState.NONE;
    public boolean downloaded;

    /**
     * A new item with no file, no progress, state NONE and not downloaded.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
