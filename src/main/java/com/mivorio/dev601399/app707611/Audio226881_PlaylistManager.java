/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome by
 * broadcast, and records the latest status in private shared preferences so other components can
 * poll it through the static helpers. Each request arrives as an intent whose action selects load,
 * expand or save, and these run one at a time on the service's worker thread. A cancel intent is
 * instead caught in onStartCommand on the main thread, where it sets the volatile flag and marks
 * the active file or builder cancelled. The loaded or expanded playlist lives in a static field
 * that outlives the service instance, and expand and save act on it, so a load normally comes
 * first.
 */
package com.mivorio.dev601399.app707611;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio226881_PlaylistManager extends IntentService {
    /**
     * Private preferences file holding only the STATUS key, shared by readStatus and setStatus;
     * renaming it leaves any earlier stored status unread.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev601399.app707611.Audio226881.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extra keys are used both on incoming request intents and on outgoing broadcasts, so senders
     * and receivers must build the same strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev601399.app707611.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * These carry string-array resource ids for expanding; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX = "com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.action";
    // Load the playlist
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    // Expand the playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    // Save the playlist
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    // Cancel any ongoing actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Broadcast actions for results; every broadcast built here also adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Static, so it is shared across service instances and readable without binding; it is
     * assigned only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; the preferences copy is what survives the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save (playlistFile) and each expand (expander); volatile so a
     * main-thread cancel reaches the object the worker is currently using.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by a cancel intent it stays true for this instance; a new instance starts with
     * false.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; otherwise the stored text is parsed with
     * valueOf, so it must be an enum constant name as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Like the two helpers below, this reads the stored status rather than the field, so it works
     * from any component without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio226881_PlaylistManager() {
        super("Audio226881_PlaylistManager");
    }

    @SuppressWarnings("unused")
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Tell the playlist file to cancel if it is running, but only if it isn't saving
        if (status != PlaylistStatus.SAVING) {
            // Marking the file cancelled while SAVING is skipped so a write in progress is not
            // interrupted, but an active expander is cancelled in every case.
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a file older than one day counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DateUtils.DAY_IN_MILLIS);
                // If we were given a filename, try to load it.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // If we weren't cancelled, broadcast the new playlist, if there is one.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            // If nothing was loaded, broadcast the status
                            // and the filename.
                             Intent broadcast = new Intent();
                             broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                             broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                             broadcast.putExtra(EXTRA_STATUS, status.name());
                             broadcast.putExtra(EXTRA_FILENAME, filename);
                             sendBroadcast(broadcast);
                         }
                    } else {
                        // The error broadcast carries CANCELLED_LOADING as its status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once here, so later changes to the field do not
                // affect this expansion.
                Playlist existingPlaylist = currentPlaylist;
                Playlist result = null;
                String playlistId = null;
                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false; with the
                    // extra true, savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the existing id and title, and the other
                                // metadata is copied so the expanded playlist keeps it; the four
                                // arrays go to addTracks together.
                                expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titleArray = resources.getStringArray(titlesResourceId);
                                    String[] descriptionArray = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypeArray = resources.getStringArray(trackTypesResourceId);
                                    expander.description = existingPlaylist.description;
                                    expander.category = existingPlaylist.category;
                                    expander.author = existingPlaylist.author;
                                    expander.imageUrl = existingPlaylist.imageUrl;
                                    result = expander.addTracks(files, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled builder reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null && expander.isCancelled()) ) {
                            // The expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast the expanded playlist and save it if requested
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(broadcast);

                        // Saving runs after the broadcast, so the stored status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand; the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever static playlist exists; a null one ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy; the cancel intent is still passed to super and queued,
        // where onHandleIntent has no branch for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service stops and onDestroy then applies its own cancellation rules.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is sampled before open, so time spent opening does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // Only read the playlist if opening was neither cancelled nor failed; a failed
                // open is ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // With the default of one day, a file written 25 h ago is STALE and no
                    // playlist is read.
                    long age = (now - playlistFile.lastModified);
                    // A maxAge of zero or less turns the age check off. A timestamp in the future
                    // (negative age) counts as stale. With the default of one day, a file written
                    // 25 h ago is STALE and no playlist is read.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
               setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls straight through to ERROR_SAVING;
        // success returns early, so the error path runs only on rejection or IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces playlistFile, so the SAVING check in onDestroy protects it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, then the preferences; commit writes synchronously, so
        // readStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current status name, so callers set the status before calling
        // this; filename and playlist id are added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
