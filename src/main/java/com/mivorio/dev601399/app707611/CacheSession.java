/*
 * Declares the calls that read and change cached audio items, each keyed by the uri it came from.
 * They cover lookups, file naming and paths, and setters for progress, state, file path and the
 * downloaded flag, plus a CacheListener that hears state changes.
 */
package com.mivorio.dev601399.app707611;

/**
 * The calls made on a map of cached audio items, each keyed by the uri it was downloaded from.
 */
public interface CacheSession {

    /**
     * Told of every status change of an item.
     */
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getCacheDirPath();

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String generateFileName(String fromUri);

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);
}
