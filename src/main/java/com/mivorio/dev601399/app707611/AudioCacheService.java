/*
 * Runs an Android service that holds a map of cached audio items keyed by source URI, passes each
 * CacheSession query and update on to that map, and returns neutral defaults once the map is gone.
 * Downloads, deletions, saves and loads are handed to other services or to a task. Their results
 * come back as broadcasts to three inner receivers, registered in onCreate, which update item
 * state and send this service's own AudioCache broadcasts. Save and load each track one file in
 * flight through pendingSaveFile and pendingLoadFile, so repeat requests and results for other
 * names are dropped. Switching to another cache file saves the current one first and loads the new
 * one once that save ends.
 */
package com.mivorio.dev601399.app707611;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev601399.app707611.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession itself, so bound clients see the same interface as the map, with each
 * call passed on to cache.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Outside listener told of each map status change after the STATUS_CHANGE broadcast; set
     * through setListener and may be null.
     */
    private CacheSession.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose contents are now in cache. It stays empty until a LOADED result
     * matches pendingLoadFile, and it is the file saved in onDestroy.
     */
    private String loadedFileName = "";
    /**
     * File a save is in flight for. A second saveCache with the same name is ignored, and saver
     * results for other names are dropped; it is reset to empty when the save ends.
     */
    private String pendingSaveFile;
    private String pendingLoadFile;
    /**
     * File to load once the current save ends, queued by switchCache; empty means nothing is
     * queued.
     */
    private String pendingLoadFileName = "";
    /**
     * Set true when a save or load request is sent, and back to false when a matching result
     * arrives or the service is torn down.
     */
    private boolean saving;
    private boolean loading;

    /**
     * Starts as a fresh map. It is replaced whole by the parcelled map a load returns and set to
     * null in onDestroy, which is why every delegate checks for null.
     */
    private CacheSession cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * From Android 13 (TIRAMISU) a context-registered receiver must state whether it is exported.
     * These receivers pass RECEIVER_NOT_EXPORTED so other apps' broadcasts are not delivered to
     * them; older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map as a parcelable extra to AudioCacheSaver, to be written under filename;
     * the answer comes back to AudioCacheSaverReceiver. An empty name, a missing map or a name
     * already being saved returns without sending anything.
     */
    private void saveCache(String filename) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        // Drops a repeat request for the file already being saved, for example a second SAVE_CACHE
        // for the default file that arrives before the first SAVED.
        if (filename.equals(pendingSaveFile)) {
            return;
        }

        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        // The cast holds because cache is only ever assigned AudioCacheMap instances in this
        // class.
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILENAME", filename);
        // State is set before startService, so a second call that arrives before the saver replies
        // is caught by the check above.
        saving = true;
        pendingSaveFile = filename;
        startService(serviceIntent);
    }

    /**
     * Each delegate falls back to a neutral value (an empty item, an empty string, false or NONE),
     * or does nothing, once onDestroy has nulled cache.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.emptyItem();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String path) {
        if (cache != null) {
            cache.setFilePath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients a LocalBinder built around this service, through which they call it
        // directly instead of sending intents.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Re-creates the map when it is null or is the shared EMPTY_INSTANCE, so a usable map is
        // in place before its listener is set.
        if (cache == null || cache == AudioCacheMap.EMPTY_INSTANCE) {
            cache = new AudioCacheMap();
        }

        // Each status change from the map is broadcast as STATUS_CHANGE and then passed to the
        // outside listener. The loader receiver attaches the same kind of listener to every map it
        // swaps in.
        cache.setListener(new CacheSession.CacheListener() {

            @Override
            public void onStatusChanged(String file, CacheState state) {
                broadcastStatusChange(file, state);
                if (listener != null) {
                    listener.onStatusChanged(file, state);
                }
            }
        });

        // The null checks keep each receiver from being registered twice; onDestroy nulls each one
        // after unregistering it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev601399.app707611.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev601399.app707611.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev601399.app707611.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev601399.app707611.FileDownloader.broadcast.ERROR");
            // An intent carrying a category the filter lacks is not delivered, so CATEGORY_DEFAULT
            // is added to keep broadcasts that carry that category matching.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverIntentFilter);
                // Save state starts clear once its receiver is in place, because no earlier result
                // could have been caught.
                saving = false;
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderIntentFilter);
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance handles no SAVED,
        // CANCELLED or ERROR result for that save.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }

        // Writes the current map back to the file it came from; with nothing loaded the name is
        // empty and saveCache returns at once. pendingSaveFile was just cleared, so this save is
        // not skipped as a repeat.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on the delegates return defaults; the map object was already placed in the
        // save intent above.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string. An unknown action falls through and only the return
        // value applies.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev601399.app707611.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev601399.app707611.AudioCache.action.SAVE_CACHE")) {
            // save cache
            String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default file name, so SAVE_CACHE
            // with no extras still saves.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev601399.app707611_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev601399.app707611.AudioCache.action.LOAD_CACHE")) {
            // load cache
            String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");
            // Same default as for saving, so a bare LOAD_CACHE reads the file that a bare
            // SAVE_CACHE writes.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev601399.app707611_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev601399.app707611.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev601399.app707611.AudioCache.action.DOWNLOAD")) {
            // download
            String fromUri = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FROM_URI");
            // Both flags default to false when absent. autoplay is only carried through to the
            // result broadcasts.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev601399.app707611.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev601399.app707611.AudioCache.action.DELETE")) {
            // delete
            String fromUri = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the file is already on disk, which is answered at once with
     * ALREADY_IN_CACHE, or when a download was handed to FileDownloader. It returns false for bad
     * input, no map or unavailable storage. Progress then arrives through FileDownloaderReceiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Check to see if file is already cached locally
        if (!overwrite && cache.isCached(fromUri)) {
            // An entry marked cached whose file is gone falls through and is downloaded again, as
            // is any request with overwrite true.
            String toPath = cache.getFilePath(fromUri);
            // Make sure the file exists
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                // Send result back to the calling component
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.TO_PATH", toPath);
                broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }

        if (CachePreferences.isStorageAvailable()) {
            // QUEUED is set before the downloader starts. cancelDownload ignores items in this
            // state, and DOWNLOADING replaces it when the downloader reports.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            File toDir = new File(cache.getCacheDirPath());
            // mkdirs returns false when the directory already exists; its result is not needed
            // here.
            toDir.mkdirs();
            String fileName = cache.generateFileName(fromUri);
            // The generated name is stored first, and TO_PATH is then read back through
            // getFilePath, so the downloader is sent the path the map reports.
            cache.setFilePath(fromUri, fileName);
            Intent serviceIntent = new Intent(this, FileDownloader.class);
            serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", fromUri);
            serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.TO_PATH", cache.getFilePath(fromUri));
            serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.ACCEPT_HEADER", "audio/*");
            serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", autoplay);
            // OVERWRITE is always sent as false, whatever the caller passed; the caller's
            // overwrite only decides whether the cached file is reused above.
            serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.OVERWRITE", false);
            // HTML responses are not accepted as audio content.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            serviceIntent.putStringArrayListExtra("com.mivorio.dev601399.app707611.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Hand the download over to the downloader service
            startService(serviceIntent);

            return true;
        }
        return false;
    }

    /**
     * Sends the enum constant's name, for example DOWNLOADED, so receivers can compare strings or
     * map it back with CacheState.valueOf.
     */
    final void broadcastStatusChange(String fileName, CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILE", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a load or save fails,
     * or when the downloader reports no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generateFileName(String fromUri) {
        return cache != null ? cache.generateFileName(fromUri) : "";
    }

    /**
     * Returns false for bad input, no map, unavailable storage or an item not cached, and true
     * otherwise. It also returns true when the file delete runs later and fails; that outcome
     * arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!CachePreferences.isStorageAvailable()) {
            return false;
        }

        if (!cache.isCached(fromUri)) {
            return false;
        }

        // Final so the delete callback below can capture it.
        final String filePath = cache.getFilePath(fromUri);

        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // The delete runs in FileDeleteTask and its result comes later through the
                // callback, which checks cache again because onDestroy may have nulled it in the
                // meantime.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // After deletion the item goes back to READY with its downloaded flag
                            // cleared, unless the service was destroyed meanwhile.
                            if (cache != null) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                            broadcastFileDeleted(fromUri, filePath);
                        } else {
                            // The message comes from a string resource, with the path as its
                            // format argument.
                            String error = getString(R.string.unable_to_delete_file, filePath);
                            broadcastError(fromUri, error);
                        }
                    }
                }).execute(filePath);
            } else {
                // When the file is already gone, the entry is reset at once and no DELETED
                // broadcast is sent.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Only a DOWNLOADING item is cancelled, by sending CANCEL to FileDownloader. QUEUED and every
     * other state return without action; the status change then comes from the downloader's
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = cache.getStatus(fromUri);

        if (status == CacheItem.CacheState.QUEUED) {
            return;
        } else if (status == CacheItem.CacheState.DOWNLOADING){
            // This constructor sets both the action and the explicit FileDownloader component; the
            // null is the data URI.
            Intent intent = new Intent("com.mivorio.dev601399.app707611.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    private void broadcastFileDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Three cases. If nothing is loaded yet, filename is loaded directly. If a different file is
     * loaded, it is saved first and filename is queued in pendingLoadFileName, which the saver
     * receiver loads when that save ends. If the same file is loaded, any queued load is cleared.
     * For example, with a.dat loaded, switchCache(b.dat) saves a.dat and loads b.dat after SAVED.
     */
    public final void switchCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(loadedFileName)) {
            pendingLoadFileName = filename;
            saveCache(loadedFileName);
        } else {
            pendingLoadFileName = "";
        }
    }

    /**
     * Asks AudioCacheLoader to read filename. The map is swapped in only when
     * AudioCacheLoaderReceiver gets LOADED for that same name. An empty name, no map or a load
     * already running for that name returns early.
     */
    final void loadCache(String filename) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (filename.equals(pendingLoadFile)) {
            return;
        }

        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILENAME", filename);
        loading = true;
        pendingLoadFile = filename;
        startService(serviceIntent);

        // Clears a queued switch that this call has now started.
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Results for any name other than pendingLoadFile are ignored, so a late reply to an earlier
     * request cannot replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {
                    loadedFileName = filename;

                    // Replaces the whole map with the one the loader parcelled. The old map's
                    // listener is not carried over, so a new one is attached below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev601399.app707611.extra.AUDIO_CACHE");

                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    cache.setListener (new CacheListener() {

                        @Override
                        public void onStatusChanged(String file, CacheState state) {
                            broadcastStatusChange(file, state);
                            if (listener != null) {
                                listener.onStatusChanged(file, state);
                            }
                        }
                    });

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    // Load state is cleared only after LOADED has been sent.
                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);

                    loading = false;
                    pendingLoadFile = "";
                }
            } else if ("com.mivorio.dev601399.app707611.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();

                    loading = false;
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Each outcome for the pending save, whether saved, cancelled or failed, clears save state and
     * then starts any queued load. A switch therefore goes ahead even when the save did not
     * succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName when the names match; clearing it
                        // here as well covers the cases where loadCache returns early.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app707611.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on URIs the map holds, and turns downloader results into item states: DOWNLOADING,
     * DOWNLOADED, CANCELLED and ERROR.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev601399.app707611.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.TO_PATH");

                        // The item moves from QUEUED to DOWNLOADING here; cancelDownload sends
                        // CANCEL only for items in this state.
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.TO_PATH", toPath);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev601399.app707611.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (cache.contains(fromUri)) {

                        final String toPath = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.TO_PATH");

                        // The downloaded flag is set before the DOWNLOADED status. This is the
                        // reverse of deletion, which clears the flag and then sets READY.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", false);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev601399.app707611.AudioCache.broadcast.DOWNLOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.TO_PATH", toPath);
                        broadcastIntent.putExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev601399.app707611.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // Only the item's status is updated; this branch sends no broadcast of its
                        // own.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev601399.app707611.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.ERROR_MESSAGE");
                        // With a message, the error names the URI; without one, the generic error
                        // with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
}
