/*
 * Shows a playlist of audio tracks built from resource arrays, plays it through a bound
 * AudioService, and keeps the seek bar, play and pause buttons, title and time views in step with
 * that service. onCreate either builds the playlist at once or asks Audio226881_PlaylistManager to
 * load or expand it; PlaylistManagerReceiver then installs the result and hands it to the service
 * when the service has no list or is already on a matching one. onStart binds the service and
 * registers the three receivers, and onStop undoes both, so the two must stay paired. Shuffle and
 * repeat modes live in named preferences and are reapplied to every playlist the activity
 * installs. The track context menu leads to sound setting behind a permission chain, sharing,
 * cache actions and a track-info dialog filled by metadata tasks.
 */
package com.mivorio.dev601399.app707611;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio app
 */
public class Audio226881 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    /**
     * Resolved lazily in onCreate from AppInfo.getTitleId while it still holds -1; both share
     * paths pass it to AppInfo.getTitle for their fallback message when no track text is
     * available.
     */
    int titleId = -1;

    private static boolean initialized = true;
    /**
     * Set only from onToolbarSwatchReady, when the swatch colour isn't -1, and used as the
     * background of the music_controls bar.
     */
    private int swatchColor;
    /**
     * ARGB colour for the play, pause, previous and next buttons and the title and time texts, and
     * also the tint that marks an active shuffle or repeat indicator; applyThemeColor replaces
     * this starting value in onCreate and again when the toolbar swatch arrives.
     */
    private int textColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColor first
     * sets it to the text colour and then, when the toolbar theme resolves, to
     * ThemeUtils.getIconColor of that theme's primary colour.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters and nulls it, which
     * keeps a second onStart from registering twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Sound type from the context menu (1 ringtone, 2 notification, 3 alarm), kept while
     * permission dialogs or the write-settings screen are open; -1 means no request is pending,
     * and every outcome of the chain resets it.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType; it is set and cleared together with it, and
     * onActivityResult continues the chain only when neither holds -1.
     */
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and nulled in onStop; doInBackground checks isCancelled between items, so a cancel
     * stops the scan at the next track.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Shuffle and repeat modes live in this named file; the list position and player state go into
     * getPreferences(Context.MODE_PRIVATE), the activity's own file.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev601399.app707611.AudioActivity";

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; the
     * metadata callbacks use it to dismiss and show dialogs and to set the track-info fields from
     * whatever thread they finish on.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of the ringtone service, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev601399.app707611.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev601399.app707611.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Handles results from Audio226881_PlaylistManager: LOADED and EXPANDED install the manager's
     * current playlist, and NOT_LOADED starts an expansion, so a failed load becomes LOAD,
     * NOT_LOADED, EXPAND, EXPANDED. ERROR ends the refresh spinner when the expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's list with
                // the playlist shown until now: the new list goes to the service only if the
                // service has none or was on this activity's list, and a service playing some
                // other playlist is left alone.
                final boolean applyToService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Keep the saved shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the swap and written onto the new playlist below, so
                // the saved preferences win over whatever order and repeat mode the loaded file
                // carried.
                Playlist.PlaylistOrder playlistMode = getShuffleMode();

                // The manager publishes its result through a static slot; null means there is
                // nothing to install, and the views and the service are then left as they were.
                Playlist playlist = Audio226881_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio226881.this.playlist = playlist;

                    // Set desired mode on playlist.
                    Audio226881.this.playlist.repeatMode = repeatMode;
                    Audio226881.this.playlist.order = playlistMode;

                    // Keep the service's playlist in step with the loaded one.
                    synchronizeShuffledPlaylist(Audio226881.this.playlist);

                    // setupPlaylistView creates the adapter on first use or swaps its playlist,
                    // restores the saved list position and may start a pending refresh; the
                    // indicators are then redrawn from preferences.
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The load path writes the playlist straight back through a SAVE request, with
                    // the modes just applied; the expand path below skips this because EXPAND was
                    // sent with SAVE_AFTER_EXPANDING.
                    savePlaylistFile();

                    // Hand the new playlist to the service.
                    if (applyToService) {
                        audioService.setPlaylist(Audio226881.this.playlist);
                        // Every setPlaylist call in this activity is followed by resetting
                        // startPosition to 0, so the service starts the handed-over list's track
                        // from its beginning.
                        audioService.startPosition = 0;
                    }

                    // With the new list installed, the seek bar and buttons are refreshed, and a
                    // paused track of this list gets its time display blinking again, as it would
                    // after a Paused broadcast.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no playlist to give back, so an expansion rebuilds it from the
                // resource arrays and starts the refresh spinner.
                startPlaylistExpand();
            } else if ("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean applyToService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Keep the saved shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getShuffleMode();

                Playlist playlist = Audio226881_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio226881.this.playlist = playlist;

                    // Set desired mode on playlist.
                    Audio226881.this.playlist.repeatMode = repeatMode;
                    Audio226881.this.playlist.order = playlistMode;

                    // Keep the service's playlist in step with the expanded one.
                    synchronizeShuffledPlaylist(Audio226881.this.playlist);

                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hand the new playlist to the service.
                    if (applyToService) {
                        audioService.setPlaylist(Audio226881.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, ending the spinner that
                // startPlaylistExpand showed.
                hideRefreshAction();

            } else if ("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action required.
            } else if ("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra holds a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for a name that isn't a constant. Only ERROR_EXPANDING
                // stops the spinner; other errors leave the UI as it is.
                String statusString = intent.getStringExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts about playback state, position, now-playing text and
     * errors; the early return below drops all of them while the service plays a list that doesn't
     * match this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only handle events while the service plays the current playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev601399.app707611.broadcast.STATE_CHANGED".equals(action)) {

                final String stateString = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.STATE");
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name, so the sender must put one of the
                // PlaybackState names in it.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing shows the pause button, stops the blink and forces the time view
                    // visible, so a blink caught in its hidden phase can't leave the time hidden,
                    // and resets the position to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so a Stopped broadcast arriving before the next
                    // refreshPlaybackUi looks the view up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it shows the "No track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the seek bar's range from the duration and schedules
                    // progressUpdater; the buttons are then set to show pause.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts progressBlinker, which toggles the current-time view on each
                    // run until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                }

                // Refresh the list so the items reflect the new state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev601399.app707611.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position (time) in seek bar and in progress text.
                if (seekBar != null) {
                    // Progress uses the same units as seekBar's max, which refreshPlaybackUi takes
                    // from audioService.getDuration(); a missing extra reads as 0.
                    final int pos = intent.getIntExtra("com.mivorio.dev601399.app707611.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev601399.app707611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the "No track" string; while the service is
                // stopped, any other text is blanked, as in the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, clear the title unless it shows the "No track" text.
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev601399.app707611.broadcast.TRACK_CHANGED".equals(action)) {

                // No action required.

            } else if ("com.mivorio.dev601399.app707611.broadcast.ERROR".equals(action)) {

                // The service's error message replaces the title; a broadcast without one changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Synchronizes a loaded playlist with the current playlist
     * @param loaded the loaded playlist
     */
    private void synchronizeShuffledPlaylist(Playlist loaded) {

        // With no service bound or nothing loaded, the service keeps whatever playlist it has.
        if (audioService == null || loaded == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        // When the service has no playlist, this block is skipped and loaded is handed over as it
        // is.
        if (servicePlaylist != null) {
            Playlist.beginSync();
            // Both callers assign the field before calling, so playlist is loaded itself here.
            // When the service holds a different object, it is replaced only if its list matches
            // the loaded one; otherwise the early return leaves the service on its own list.
            if (!servicePlaylist.sameAs(playlist)) {
                if (!servicePlaylist.matches(loaded)) {
                    return;
                }
                // The service's index is kept when it still points at the item the service is
                // playing. Otherwise the service's current item is looked up in loaded, first as
                // an item and then by URI; with no current item the index is -1.
                int newIndex = servicePlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem currentServiceTrack = audioService.getCurrentItem();
                    if (currentServiceTrack != null) {
                        newIndex = loaded.indexOf(currentServiceTrack);
                        if (newIndex == -1) {
                            // If not found, look it up via URI.
                            newIndex = loaded.indexOfUri(currentServiceTrack.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }

                // An index of -1, or one outside loaded, fails isValidIndex, and loaded then keeps
                // its own current index.
                if (loaded.isValidIndex(newIndex)) {
                    loaded.setCurrentIndex(newIndex);
                }
            }
            // Copies the service's playback state onto the loaded list, so the list handed over
            // below reports what the service is doing.
            loaded.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no playlist, held this same object, or held a list matching
        // the loaded one.
        audioService.setPlaylist(loaded);
        audioService.startPosition = 0;
    }

    /**
     * Bound from onStart and from playTrack. On connection it takes the service from LocalBinder,
     * reconciles the two playlists, and brings the seek bar, buttons and indicators up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder must be the app's LocalBinder; serviceBound then stays true until
            // onServiceDisconnected or onStop.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Give the service this playlist, or take the service's one if it matches.
            if (playlist != null && audioService != null) {

                // There are three cases. An empty service gets this list without autoplay. A
                // service on a matching list makes this activity adopt the service's object, so
                // index and state agree with what is playing, and the adapter is pointed at it. A
                // service on another list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play from the first track if a refresh is pending.
                if (pendingRefresh) {
                    // pendingRefresh is cleared right after starting track 0, so the request plays
                    // only once even if setupPlaylistView runs later.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Drawn from preferences, the source every mode reader here tries first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still points at the old object until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that checks the cache status of all playlist items.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads and updates; doInBackground
         * dereferences it first, so it must be set before execute.
         */
        Audio226881 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true when any cache entry is rewritten; it is returned boxed, so
            // onPostExecute redraws the list only when something changed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A downloaded flag is kept only when caching is enabled and the file is present;
                // queueDownloads decides whether QUEUED entries start downloading during the scan.
                final boolean autoDelete = CachePreferences.isCachingEnabled();
                final boolean queueDownloads = CachePreferences.isQueueDownloadsEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty(), and
                    // each item's isSameTrack is checked against that instead of a real track.
                    boolean servicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel in onStop ends the
                    // scan at the next track; null items are skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;

                        boolean current = item.isSameTrack(currentTrack);
                        if (activity.audioCacheService.contains(itemUri)) {
                            // If status is out-of-step with model, fix it.
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                            // If item is marked as downloaded, verify that it actually is downloaded.
                            // If not, correct cache's status.
                            if (cacheItem.downloaded && (!autoDelete || !activity.isCachedFile(itemUri))) {
                                // Example: an entry marked downloaded while caching is disabled is
                                // cleared even if its file exists; with caching enabled, it is
                                // cleared only when isCachedFile finds no file at the cache path.
                                activity.audioCacheService.setDownloaded(itemUri, false);
                                changed = true;
                            }

                            // If enabled, start downloads of queued items in the playlist.
                            CacheItem.CacheState targetState = cacheItem.state;
                            // QUEUED entries start downloading only when queueDownloads is on and
                            // the item is downloadable and not a live stream, using the same
                            // download arguments as the Download to disk menu action.
                            if (queueDownloads && targetState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (targetState == CacheItem.CacheState.PLAYING || targetState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry for a track that isn't the one the
                                // service is on is set to STOPPED, clearing a status the player no
                                // longer backs.
                                if (!servicePlaying || !current) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mirror the player's state on the current track.
                        if (servicePlaying && current) {
                            // The service's current track then takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; any other
                            // player state leaves its entry unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Can always verify download status of all items regardless.
                    int count = activity.playlist.size();
                    // Without a bound audio service, only the downloaded flags are checked, by the
                    // same rule as in the branch above.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;

                        if (activity.audioCacheService.contains(itemUri) && activity.audioCacheService.getItem(itemUri).downloaded) {
                            if (!autoDelete || !activity.isCachedFile(itemUri)) {
                                activity.audioCacheService.setDownloaded(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }

            }
            return Boolean.valueOf(changed);
        }

        // Called when background task completes.
        @Override
        protected final void onPostExecute(Object result) {

            // Runs on the main thread; the cast relies on doInBackground's Boolean result, and the
            // list is redrawn only when the task wasn't cancelled and something changed.
            final Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Called if background task was canceled.
        @Override
        protected final void onCancelled() {
            return;
        }
    }

    /**
     * Set in playerConnection and nulled only in onDestroy; most uses check it for null first
     * because the binding may not have connected yet.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the download and delete menu actions fall back to
     * intents sent to AudioCacheService, and cancel download does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connection the cache service switches to CACHE_FILENAME; on disconnection both cacheBound
     * and cacheHandle are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // Open cache file based on class name.
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private static final String CACHE_FILENAME = "Audio226881_cache.dat";

    /**
     * statusText keeps the title for saved state and for the comparisons with the "No track"
     * string. The view is looked up again when null, since onStop and playTrack drop the cached
     * reference.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // UI fields.
    private View trackInfoView;
    /**
     * Current title text, restored from saved state in onCreate; the Stopped handling compares it
     * with the "No track" string to decide whether to blank it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looks the view up once and caches it; if the layout has no such view, the text is dropped
     * without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each run of the runnable flips the current-time view between visible and invisible; every
     * place that stops the blinker also sets the view visible, so the time isn't left hidden after
     * a stop.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible; // Invert for next time.
            }
        }
    });

    // Track info dialog fields.
    int trackInfoScrollY;
    /**
     * Track-info dialog content: filled by the metadata callbacks, read by onPrepareDialog, and
     * saved in onSaveInstanceState so a dialog showing before a rotation can be rebuilt with the
     * same text and scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and each result callback nulls it.
     */
    MetadataTask pendingTask;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way, so it is parcelled
     * into saved state, and onPrepareDialog starts a fetch for it whenever the progress dialog is
     * shown. Results and cancels clear it.
     */
    AudioItem trackInfoItem;


    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * URI compared by isNewStream; volatile, so a write from a background thread is seen by the
     * main thread. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadStreamUri;

    private SeekBar seekBar;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop, and
     * bindRequested from the bind call until onStop. onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers; with the values set here,
     * only sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blink run applies: true shows, false hides. It starts false, so the
     * first run hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private Playlist playlist;
    /**
     * True when the track arrays need expansion by the playlist manager. It decides whether the
     * refresh item is shown, whether onStop saves the list and whether onRestart reloads it, and
     * it is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service are available; setupPlaylistView
     * and onServiceConnected each check it and clear it.
     */
    private boolean pendingRefresh;
    /**
     * The refresh menu item, or null before the menu exists or when refresh was removed from it;
     * the spinner helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists and kept
     * in saved state.
     */
    private boolean refreshActionNeeded;
    /**
     * A spinner request made while refreshMenuItem was null; onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;

    boolean showingTrackInfo;

    private CacheSession cacheHandle;
    /**
     * Static, so all instances share one resolver; isParentReachable queries it.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * Shows the spinner as the refresh item's action view when the menu exists; otherwise it
     * records the request for onCreateOptionsMenu, since an expansion can start before the menu is
     * built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any deferred request, so a spinner requested before the menu
     * existed doesn't appear afterwards.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * maxAge is in milliseconds, DateUtils.DAY_IN_MILLIS as a rule, and onCreate passes 0 to force
     * a fresh load. The answer arrives as a PlaylistManager broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        // maxAge travels as a long extra in milliseconds, together with the JSON file name that
        // savePlaylistFile and startPlaylistExpand also use.
        Intent intent = new Intent("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.action.LOAD", null, this, Audio226881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILENAME", "Audio226881_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes an empty playlist with this activity's key, owner and current modes as the
     * manager's current one, then asks the manager to fill it from the four resource arrays and
     * save the result under the same JSON file name. The spinner runs until EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio226881_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key and owner as the list onCreate builds for non-expandable arrays.
        builder.key = "Audio226881/playlist_707611_601399_226881";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newEmptyPlaylist = builder.build();
        Audio226881_PlaylistManager.setCurrentPlaylist(newEmptyPlaylist);

        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226881_track_files);
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226881_track_titles);
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226881_track_descriptions);
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226881_track_types);
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILENAME", "Audio226881_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is first placed in the manager's
     * static slot for the manager to write.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.action.SAVE", null, this, Audio226881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILENAME", "Audio226881_playlist.json");
        Audio226881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as its item and context listener;
     * later calls swap the playlist into the existing adapter. The saved listIndex is then
     * restored, and a pending refresh may start playback. Does nothing while playlistView is null.
     */
    private void setupPlaylistView() {

        if (playlistView != null) {

            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226881);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore last view position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // Plays track 0 only when the service is idle, or paused on another list, so playback
            // that is running or paused on this list isn't interrupted. The request is cleared
            // either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean servicePlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !servicePlaying)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Applies the order to this playlist, reshuffling it for SHUFFLE, and then to the service's
     * list, which is reshuffled only when there is no playlist here or hasSameOrder reports a
     * different order. The mode is saved with commit, which writes synchronously, and the toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMsg) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the service first, then on this playlist, redraws the indicator and saves
     * REPEAT_MODE with commit; the menu passes no toast text, the indicator button does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Gets the repeat mode of the playlist manager.
     * @return the current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Reads REPEAT_MODE from the named preferences, with OFF when the key is absent; valueOf
        // throws IllegalArgumentException for a stored name that isn't a RepeatMode. The chain
        // below falls back to the playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = null;

        // Get repeat mode from shared preferences.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // If unable to get from prefs, first try playlist, then try service.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode of the playlist manager.
     * @return the current shuffle mode
     */
    private Playlist.PlaylistOrder getShuffleMode() {

        // Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as both the default and
        // the last fallback.
        Playlist.PlaylistOrder order = null;

        // Get shuffle mode from shared preferences.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(name);
        }

        // If unable to get from prefs, first try playlist, then try service.
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon in iconColor; SHUFFLE changes only the
     * tint to textColor and keeps the current drawable, so the highlight colour alone marks
     * shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                Drawable dr = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                indicator.setImageDrawable(dr);
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                dr = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                indicator.setImageDrawable(dr);
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ only
     * in tint, textColor when on and iconColor when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (mode) {
            case OFF:
                Drawable dr = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(dr);
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                dr = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                indicator.setImageDrawable(dr);
                indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                dr = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(dr);
                indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                dr = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(dr);
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Updates the playlist and seekbar to reflect the currently playing track.
     */
    private void refreshPlaybackUi() {

        // Looks the seek bar up on every call because onStop nulls it. The bar is enabled only
        // while the service plays this list; once the service is prepared, the max is the
        // duration, a -1 from getPosition or getDuration shows 0:00, and progressUpdater is
        // scheduled while playing. Each call that finds this list playing sets the change listener
        // again.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when no view is cached, which after onStop or
                    // playTrack makes the next refresh show the current track's text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // A position of -1 means none is known, and the bar then goes back to 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second chain in progressUpdater, first run one second from
                    // now.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (! fromUser) {
                            return; // Ignore changes not made by the user.
                        }

                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // The seek goes to the service only when it plays this list, but
                                // the time text follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action required.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action required.
                    }
                });

                // Reached only with a bound service on this list, so the buttons follow its actual
                // playing flag.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Central gate for the UI: true only with a bound service whose playlist matches this
     * activity's list according to Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service gives for it.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs on the seek bar's thread through postDelayed and posts itself again while the service
     * plays, so the chain ends on its own when playback stops; a null service or seek bar also
     * ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Repeat once a second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause, and playing counts only for this list: called with true
     * while the service plays another playlist, it still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the list position and playlist state to shared prefs.
     */
    private void savePlaylistPosition() {

        // Saves the first fully visible row, or 0 when none is, as listIndex in the activity's own
        // preferences, plus the player state and current track when a playlist exists;
        // setupPlaylistView reads listIndex back. Without a layout manager nothing is saved.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Shows a message, reusing a single toast.
     * @param toastMsg message to display
     */
    private void showToast(String toastMsg) {

        // Reuses one Toast, so rapid taps replace the message instead of queuing toasts; null or
        // empty text shows nothing.
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Moves this list's cursor to trackIndex. If the adapter has an item there and a service
     * object exists, hands the list to the service without autoplay and sends the play action with
     * TRACK_INDEX. When the binding has been dropped, as after onStop, the same intent binds again
     * and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // playlistView is used without a null check, so this requires onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayOnStart(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Pass the index of the track to play.
                intent.putExtra("com.mivorio.dev601399.app707611.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Reset the title view so it is looked up again.
                trackTitleView = null;

                // Bind to the service if not yet bound.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // With trackTitleView reset, refreshPlaybackUi writes the new track's title.
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Dialog ids: 3 is the progress dialog shown while metadata loads, 2 (TRACK_INFO_DIALOG) the
     * result dialog; showDialog(TRACK_INFO_DIALOG) below opens that one.
     */
    private static final int ONLINE_METADATA_DIALOG = 3;

    // Called when track info has been fetched.
    void onTrackInfoReady(final AudioItem item, final StreamInfo streamInfo) {
        // Result path of the stream fetch. pendingTask and trackInfoItem are cleared first, so
        // saved state no longer records a fetch, and the UI work is posted to handler so it runs
        // on the main thread whichever thread calls this. A song title is appended after a blank
        // line: item "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
        // Artist, album and year are blanked.
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(ONLINE_METADATA_DIALOG);
                    // No info, or the StreamInfo.empty() instance compared by identity, shows only
                    // the item's title and no stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero serverStatus reads as online; the five lines joined below
                        // become the stream section of the dialog.
                        String statusLine = getString(streamInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersLine = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakLine = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxLine = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = statusLine + lineSeparator + listenersLine + lineSeparator
                                + peakLine + lineSeparator + maxLine + lineSeparator + bitrateLine;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * False for null or for the URI stored in lastBadStreamUri; such a URI is not fetched again and
     * the dialog shows empty stream info instead.
     */
    private boolean isNewStream(final String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes are the menu sound types 1, 2 and 3, passed from pendingRingtoneType or
        // ringtoneType. They become RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM (4) here, the values setRingtone and getTypeLabel use; for example menu group
        // 3 leads to setRingtone(index, TYPE_ALARM) and the alarm_sound label.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reached for every request code, the default branch included, so a finished request never
        // leaves a pending sound behind.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then takes one of three paths: permission already granted sets the
     * sound at once; a needed rationale shows a dialog whose OK requests the permission; otherwise
     * the permission is requested directly. Both requests use the menu type as the request code,
     * so onRequestPermissionsResult maps it back.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {

        // Setting a sound needs permission to write to external storage.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored type rather than the parameter, since this
                                // listener runs after requestStoragePermission has returned.
                                ActivityCompat.requestPermissions(Audio226881.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted.
            switch (ringtoneType) {
                // Same mapping as onRequestPermissionsResult: 1 ringtone, 2 notification, 3
                // alarm. Any other value sets nothing.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so the check passes; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the sound chain when settings can't be written: OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with the storage permission. Cancel, the negative button or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Setting a sound needs permission to write system settings.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev601399.app707611"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside tap goes to the cancel listener.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Display rotation read in onCreate; -1 until then, or when no display was returned.
     */
    private int rotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true; // Subclasses can return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means no swatch and leaves the bar's background as it is; the text colour is
     * always passed on, and applyThemeColor treats -1 as "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            swatchColor = color;
            // If module has a music control bar, change its color.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Request 50 is the write-settings screen. If the grant now exists and a request is pending,
     * the chain moves on to the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With -1, the text colour is derived from the toolbar theme's primary colour and stays as it
     * was when the theme attribute doesn't resolve; any other value is used directly. iconColor
     * starts as the text colour and is refined from the theme. The results tint the control views,
     * and missing views are skipped.
     */
    private void applyThemeColor(int textColor) {

        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int colorPrimaryRes = ThemeUtils.getPrimaryColor(this, toolbarThemeResId);
                this.textColor = ThemeUtils.getTextColor(colorPrimaryRes);
            }
        } else {
            this.textColor = textColor;
        }
        iconColor = this.textColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int colorPrimaryRes = ThemeUtils.getPrimaryColor(this, toolbarThemeResId);
            iconColor = ThemeUtils.getIconColor(colorPrimaryRes, this.textColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
    }

    /**
     * Sets up the controls, list and colours and restores dialog and refresh state, then obtains a
     * playlist: built at once for fixed arrays, or loaded by the manager for expandable ones
     * unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio226881_activity_title);

        // The controls stub is inflated before the buttons are looked up; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used at once without a check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = AppInfo.getTitleId(this);
        }

        boolean trackInfoActive = false;
        // Keys here must match those written in onSaveInstanceState; missing strings come back
        // null and missing booleans false.
        if (savedInstanceState != null) {
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // Dialogs don't survive configuration changes, so must keep track whether showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoActive is true when a fetch was running or the info dialog was showing;
            // either forces a fresh playlist load below.
            if (trackInfoItem != null) {
                trackInfoActive = true;
            } else {
                trackInfoActive = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation, so no refresh request is carried over from an earlier instance.
        pendingRefresh = false;

        // Load the playlist unless the playlist manager is already loading or expanding it.
        if (!Audio226881_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable arrays get the refresh action and a manager load, with a one-day max age
            // normally and 0 when track info is showing or being fetched, as after a rotation with
            // the dialog open. Fixed arrays build the playlist here with the saved modes and show
            // it at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226881_track_types, R.array.Audio226881_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // If track info is shown or being fetched, set max age to zero to force a fresh load.
                long maxAge = (showingTrackInfo || trackInfoActive) ? 0 : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio226881/playlist_707611_601399_226881";
                builder = builder.withResources(this, R.array.Audio226881_track_files, R.array.Audio226881_track_titles,
                        R.array.Audio226881_track_descriptions, R.array.Audio226881_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // The manager is already busy: a fresh start works out the flags itself, a restored
            // one keeps the bundle's values, and the spinner shows only while an expansion runs;
            // the receiver installs the result when its broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio226881_track_types, R.array.Audio226881_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio226881_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Places the banner in contentAdLayout.
        AdManager.showBanner(this, adContainer);

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies theme-derived colours now; onToolbarSwatchReady may apply others later.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the player type, binds AudioService at most once until onStop (the two flags prevent
     * repeats), registers each of the three receivers that isn't registered, and refreshes the
     * playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev601399.app707611.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev601399.app707611.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app707611.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }


        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app707611.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev601399.app707611.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226881.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }


        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable lists: a manager status of EXPANDED starts a fresh expansion, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio226881_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list position survives both stops and recreation.
        savePlaylistPosition();

        configChanging = false;
    }

    /**
     * Saves the list unless the manager is already saving or expanding it, cancels the cache scan,
     * unbinds, unregisters the receivers and drops the cached views, which the next start looks up
     * again. The spinner and any deferred spinner request are cleared too.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio226881_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A requested binding is unbound whether or not it has connected yet; bindRequested is
        // reset with it so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Called before a configuration-change restart; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Written under the keys onCreate reads. The track-info scroll offset is saved only while the
     * dialog shows; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; callers map menu
     * type 3 to TYPE_ALARM (4) first, since getTypeLabel throws for 3.
     */
    private void setRingtone(int index, int type) {

        // Ensure external storage is writable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checked before anything else, and getTypeLabel names the sound in the message, so
            // type must be one of the three RingtoneManager constants even on this path.
            Toast.makeText(Audio226881.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index yields null and the could-not-get-item toast rather than an
            // exception.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                // Live streams can't be used as sounds.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(Audio226881.this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone can't be set on a device without phone.
                    if (!hasPhone()) {
                        // Only ringtones need a phone; notification and alarm sounds go ahead
                        // without one.
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio226881.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // SetRingtoneService receives the item, the playlist's asset folder and the
                    // sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev601399.app707611.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev601399.app707611.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev601399.app707611.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio226881.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio226881.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager sound types to the labels used in the error toasts.
     */
    private String getTypeLabel(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Any other type throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on a device without
     * telephony, counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226881_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses with empty
     * parts skipped, then the URI when the item allows sharing it. Example: title T, artist R,
     * year Y and no album give "T (R, Y)". Without a title the URI alone is used, and the result
     * is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        boolean songExists = item != null && item.title != null && item.title.length() > 0;
        if (songExists) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }

            // Append the item's URI when it is meant to be shared.
            if (item.shouldShareUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }

        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Share is pinned as an action. The refresh item is kept only when refreshActionNeeded is set,
     * and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat items follow the
     * saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text when prepared and not "No track", plus the
     * current item's URI if shareable; else the current list item; else the app title. Shuffle
     * items return unhandled so the base class also sees them, and repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent shareIntent = null;
        String trackTitle;
        String message;
        switch (item.getItemId()) {

            case R.id.share:
                message = "";
                if (audioService != null && audioService.isPrepared()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else  if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getTitle(this, titleId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

             // The position is saved first because the expanded list replaces the adapter's data
             // and setupPlaylistView then restores listIndex.
             case R.id.refresh:
                savePlaylistPosition();
                startPlaylistExpand();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play sends the list's current index, or 0 without a playlist. Previous and next go through
     * the service when it plays this list; otherwise they move the list's own cursor and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev601399.app707611.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev601399.app707611.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Called when user taps track in playlist
    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indices, such as -1, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * The group id encodes the action and the item id the track index, which onContextItemSelected
     * reads back: 6 info, 1 ringtone (which also needs a phone), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {

        // Only build the menu for a valid track of a loaded playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // The user has tapped a playlist item's context menu.
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {

        // An item id of -1 carries no track and goes to the base class. The sound groups check
        // canWriteSettings first: with the grant they go on to the storage permission, without it
        // to the write-settings screen. Groups 11 to 19 act on the cache or the player for the
        // given track.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent shareIntent = null;
        switch (menuItem.getGroupId()) {

            // Make ringtone.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            // Make notification sound.
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            // Make alarm tone.
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Share menu item handling.
            case 4:
                // Sharing one row uses buildListeningText, with the app title as the fallback when
                // it returns an empty string.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String message = buildListeningText(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getTitle(this, titleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio226881.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Play track now.
            case 14:
                playTrack(trackIndex);
                break;

            // Play track.
            case 15:
                playTrack(trackIndex);
                break;

            // Pause the track if it is the current one.
            case 16:
                // This case and the stop case below act only on the current track of this list
                // while the service plays that list; other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop the track if it is the current one.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset the track's position; seek to the start if it is the current one.
            case 18:
                // For the current track the service seeks to 0 and the cache progress is reset
                // too; for other rows only the cache progress, which needs a bound cache service.
                // The rows are redrawn when anything changed.
                boolean updateAdapter = false;
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11: // Download, then play
                // Live streams and non-downloadable items are skipped. A bound cache service
                // downloads directly with autoplay; otherwise an intent to AudioCacheService
                // carries the URI with AUTOPLAY true.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev601399.app707611.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 12: // Download to disk
                // Same as the case above, with autoplay off.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev601399.app707611.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Needs a bound cache service; without one nothing is cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 19: // Delete from cache
                // Deletes through the bound cache service, or through an intent to
                // AudioCacheService when unbound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev601399.app707611.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 6: // Get info
                // Remembers the item and opens the progress dialog; onPrepareDialog then starts
                // the fetch for it, so both kinds of track take this same path.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.trackType.isLiveStream()) {
                            trackInfoItem = item;
                            showDialog(ONLINE_METADATA_DIALOG);
                        } else {
                            trackInfoItem = item;
                            showDialog(ONLINE_METADATA_DIALOG);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Cancelling the progress dialog cancels a running fetch and removes the dialog, so the next
     * showDialog builds it fresh. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo so the
     * dialog isn't restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case ONLINE_METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(ONLINE_METADATA_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                // Create view.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called on every showDialog, so each display refills the info dialog from the trackInfo
     * fields or starts a new fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        if (id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when its text is non-empty, and is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ShoutCast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable, so it takes effect
                        // once the text has been laid out.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ONLINE_METADATA_DIALOG) {
            // With no item, as when no fetch is pending, the progress dialog removes itself;
            // posting defers the removal until preparing has finished.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                         @Override
                         public void run () {
                             removeDialog(ONLINE_METADATA_DIALOG);
                         }
                     });
                }
                return;
            }

            // Online
            if (item.trackType.isLiveStream()) {
                // Fetch online metadata in a background task.
                if (isNewStream(item.uri)) {
                    // A URI equal to lastBadStreamUri skips the fetch and shows the dialog with
                    // item data and empty stream info.
                    OnlineMetadataTask.ResultListener listener = new StreamResultListener(this, item);
                    // The task reports through StreamResultListener to onTrackInfoReady; keeping
                    // it in pendingTask lets a cancel reach it.
                    OnlineMetadataTask task = new OnlineMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    onTrackInfoReady(item, StreamInfo.empty());
                }

            // Local
            } else {
                // Shared by both local paths. The result is applied on the main thread, falling
                // back to the item's own fields when the metadata is null or the
                // FileMetadata.empty() instance.
                FileMetadataListener listener = new FileMetadataListener() {

                    @Override
                    public void onFinished(final FileMetadata track, final String albumArtUri) {
                        pendingTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run () {
                                    removeDialog(ONLINE_METADATA_DIALOG);
                                    if (track == null || track == FileMetadata.empty()) {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoDescription = item.description;
                                    } else {
                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = track.album;
                                        trackInfoArtist = track.artist;
                                        trackInfoYear = track.year;
                                        trackInfoDescription = track.description;
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened as file descriptors from the app's assets; if opening
                // fails, the dialog is shown from the item's own fields instead.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String filename = item.uri;
                        // Asset paths are relative to the playlist's assetFolder when one is set:
                        // folder "sounds" and URI "a.mp3" give "sounds/a.mp3". A dialog restored
                        // before the list has loaded has no folder, and falls back below.
                        if (playlist != null && playlist.assetFolder != null && ! "".equals(playlist.assetFolder)) {
                            filename = playlist.assetFolder + "/" + filename;
                        }
                        task.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run () {
                                    removeDialog(ONLINE_METADATA_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = item.album;
                                    trackInfoArtist = item.artist;
                                    trackInfoYear = item.year;
                                    trackInfoDescription = item.description;
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                } else {
                    // Other local tracks are read from their URI by FileMetadataTask.
                    FileMetadataTask task = new FileMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                }
            }
        }
    }

    /**
     * Cancels any metadata fetch and drops the service reference; the binding itself was released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }
}
