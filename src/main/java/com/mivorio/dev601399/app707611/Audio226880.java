/*
 * Drives a playlist screen for audio tracks: a RecyclerView of rows plus transport controls (play,
 * pause, previous, next, shuffle, repeat and a seek bar) that steer a bound AudioService rather
 * than playing anything itself. The playlist arrives either built at once from resource arrays or,
 * when it is expandable, through Audio226880_PlaylistManager, which loads, expands and saves it in
 * the background and reports back by broadcast; each arrival is handed to the service and redrawn.
 * Binding and the three broadcast receivers are set up in onStart and torn down in onStop, so
 * service state only reaches the UI between those two calls. Shuffle and repeat choices live in
 * shared preferences and are pushed into both the local and the service playlists. A per-row
 * context menu starts track-info lookups, sharing, and setting a track as ringtone, notification
 * or alarm sound through a write-settings then storage permission chain.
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
 * The activity is both the click listener for the control buttons and the listener the
 * PlaylistAdapter calls for row taps and row context menus, which is why refreshPlaylistView
 * passes this three times when it builds the adapter.
 */
public class Audio226880 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    private static boolean firstLaunch = true;
    /**
     * Last swatch colour other than -1 received in onToolbarSwatchReady; it becomes the background
     * of the music controls bar.
     */
    private int toolbarSwatch;

    /**
     * Text last passed to setTrackTitle. It is saved and restored across recreation, and the
     * Stopped state and now-playing handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Service object taken from the local binder in onServiceConnected; null until the first
     * connection and reset to null in onDestroy, so each use is null-checked.
     */
    private AudioService audioService;
    /**
     * Cache service set by cacheConnection; the context-menu handlers fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog (id 2), inflated when that dialog is created and read by
     * onPrepareDialog and onSaveInstanceState to find its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; saved only while the dialog shows, reset to
     * 0 for a fresh lookup, and reapplied by a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts, filled by fillTrackInfo, saved and restored with the instance state, and
     * rendered by onPrepareDialog, where a null or empty value hides its heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress; set by the context-menu choice and cleared by
     * showTrackInfo, a failed asset open, a cancel or onDestroy. It is parcelled into the saved
     * state so a recreated activity can run the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can call
     * cancel(true) on it.
     */
    MetadataTask trackInfoTask;
    /**
     * Live-stream uri for which onPrepareDialog skips the online lookup; volatile so a write on
     * one thread is visible to reads on another, and it survives recreation through the saved
     * state.
     */
    volatile String lastBadStreamUri;

    /**
     * True when the playlist goes through the playlist manager (load, expand, save) rather than
     * being built straight from resource arrays; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist; onServiceConnected and
     * refreshPlaylistView each consume it, whichever finds both first. onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options-menu refresh item whose action view becomes a progress spinner during expansion;
     * null before the menu is built or when the item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before refreshItem existed, so onCreateOptionsMenu
     * can show the spinner once the menu is built; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; the dialog's OK and cancel set it false, and
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Playlist the list view shows. After onServiceConnected finds a matching service list, this
     * field holds that very object, so later changes to its order or index are shared with the
     * service.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Broadcast receivers, non-null only while registered; onStart creates and registers each once
     * and onStop unregisters and clears them, so the null checks prevent a double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Title resource id from AppInfo, resolved in onCreate when still -1; used for the fallback
     * share text.
     */
    int titleId = -1;

    /**
     * Control views looked up by id on first use and cached. onStop clears seekBar and
     * trackTitleView, and playTrack also clears trackTitleView so the next updateSeekBar refills
     * the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. The same value serves
     * as the runtime-permission request code, so onRequestPermissionsResult can map the code back
     * to a sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist row index of the track; setRingtone receives it as its index argument, and -1
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    // Overwritten in applyToolbarTheme
    private int accentColor = 0xDFFFFFFF;
    // Derived from the toolbar theme in applyToolbarTheme
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Playback binding flags: serviceBinding is set when bindService is called and serviceBound
     * once the connection arrives. onStart binds only when both are false, and onStop unbinds when
     * either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row context menu; each gates both adding its menu entry and acting
     * on the choice, with sharing on from the start.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the options menu pins the share action to the toolbar or removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog changes that come from metadata callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Connection for the playback service. On connect it reconciles the local playlist with the
     * one the service already holds, then restores the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, which only works when
            // the service runs in the same process.
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Draws position, duration and title for the current state before any broadcast
            // arrives.
            updateSeekBar();
            // A service that is already paused when the activity connects starts the blinking time
            // display, matching the Paused broadcast handling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Same playlist on both sides: adopt the service's object so both share the
                    // current index and order, and make sure reconnecting does not start playback.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setPlayOnStart(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it receives ours without
                    // being told to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnStart(false);
                }
                // A deferred start that was waiting for the service runs now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it selects the cache data file this screen
     * uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio226880_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time view on each tick while blinking
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible is the state to apply now; flipping it afterwards makes successive
                // ticks alternate, for example visible, invisible, visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticks the seek bar and current time once a second. It re-posts itself on the seek bar only
     * while the service reports playing, so pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still handed -1 and
                    // the label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a row: the title, then artist, album and year in parentheses joined by
     * commas, skipping empty ones, then the uri when the item asks for it to be shared. For
     * example title Song, artist A, no album, year 1999 gives "Song (A, 1999)"; album B alone
     * gives "Song (B)". Without a title the uri is used, or an empty string, and every result is
     * wrapped in the listening_to format.
     */
    private String trackDescription(AudioItem item) {
        String description;
        if (item != null &&
                (description = item.title) != null && description.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // The parenthesis opens only when at least one of the three parts exists, so a bare
            // title gets no empty "()".
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            }
            // The uri follows the text after a single space.
            if (item.shouldShareUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else {
            // No title: fall back to the raw uri; a null item or an empty uri gives an empty
            // description.
            description = (item != null && item.uri != null && item.uri.length() > 0) ? item.uri : "";
        }
        return getString(R.string.listening_to, description);
    }


    /**
     * Second step of the set-sound chain, after write-settings access: makes sure external storage
     * may be written, then calls setRingtone. The request and row are parked in the pending fields
     * so the asynchronous permission result can finish the job; they go back to -1 whenever the
     * flow ends without a system prompt still open.
     */
    private void setSoundWithPermission(int request, int index) {
        pendingRequestCode = request;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system says an explanation is due, so a confirm dialog asks first and only OK
            // issues the request, using the parked code so onRequestPermissionsResult maps it to
            // the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio226880.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel shares this listener, so any button other than OK
                                    // clears the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing by back or an outside touch also drops the request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed: request at once; the answer arrives in
                // onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Already granted: code 1, 2 or 3 selects ringtone, notification or alarm; any other
            // code does nothing before the pending fields are cleared.
            switch (request) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }



    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the oldest
     * acceptable age in milliseconds. The outcome comes back by broadcast: PLAYLIST_LOADED hands
     * over the list, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand it instead.
     */
    private void loadPlaylist(long maxAgePeriod) {
        Intent serviceIntent = new Intent("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.action.LOAD", null,
                this, Audio226880_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILENAME", "Audio226880_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePeriod);
        startService(serviceIntent);
    }

    /**
     * Turns a track and optional stream info into dialog texts. With stream info the title becomes
     * the item title, a blank line, then the stream's song title, and the stream block lists
     * online or offline status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are cleared on each call so their sections hide, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // Null and the StreamInfo.empty() value both mean no stream data; the != test matches that
        // value by reference.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves just the item title, without two trailing line breaks.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // serverStatus 0 counts as offline, any other value as online.
            trackInfoShoutcast = (info.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    + separator
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a lookup: it clears the task and pending track at once, then on the main thread
     * removes the progress dialog (3), fills the texts, scrolls to the top and shows the info
     * dialog (2). Posting through handler lets a task callback call it; onPrepareDialog also calls
     * it directly for a stream uri equal to lastBadStreamUri.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog also drops the managed dialog instance, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: accent colour for SHUFFLE, inactive colour with the plain shuffle
     * icon otherwise. SHUFFLE changes only the tint and keeps whatever drawable the button already
     * has.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle order to the local and service playlists, redraws the indicator, stores
     * the mode name under PLAYLIST_MODE and shows the message if one is given. A null or empty
     * message, as the options-menu path passes, switches silently.
     */
    private void setShuffleMode(final Playlist.PlaylistOrder mode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.order = mode;
            // SHUFFLE reshuffles on each call, even when the list was already shuffled.
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.order = mode;
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports that its order differs from the local one just set, so a service holding the
            // shown order keeps it.
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev601399.app707611.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on this thread and returns once the value is stored.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }



    /**
     * Sets the repeat icon and tint: repeat-one icon for ONE_TRACK, plain repeat icon otherwise,
     * accent tint for either active mode and inactive tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode into the service and local playlist, redraws the indicator and stores
     * the name under REPEAT_MODE, the key getRepeatMode reads back; the toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev601399.app707611.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Shows a two-button confirm dialog. OK and Cancel both go to okListener, so that listener
     * must switch on the button id; back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }



    /**
     * Shows exactly one of play or pause. Pause appears only when the service is playing and its
     * list matches ours, so playback of another list leaves this screen showing play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShowPause = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null and for the uri held in lastBadStreamUri; any other uri counts as new and
     * gets a network lookup.
     */
    private boolean isNewStream(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }



    /**
     * First step of the set-sound chain when writing system settings is not yet allowed: after a
     * confirm, opens the system write-settings screen for this package with request code 50, and
     * onActivityResult picks the parked request and row back up. Cancel, back or another button
     * clear the pending request.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        pendingRequestCode = request;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev601399.app707611"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void attachPlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginSync();
                // The current track only needs carrying over when the service's list is not
                // already the loaded one.
                if (!serviceList.sameAs(playlist)) {
                    // A service list that does not match the loaded one is playing something else;
                    // it is left untouched and setPlaylist is skipped.
                    if (!serviceList.matches(loadedList)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service is playing; otherwise the item is searched in the loaded list, first
                    // as an item and then by uri. For example a reordered list whose current track
                    // moved from row 2 to row 5 ends up with index 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own selection alone.
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so the row indicators match.
                loadedList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }


    /**
     * Reuses one toast created with empty text; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the accent and inactive colours and tints the controls. With -1 the accent comes
     * from the toolbar theme's primary colour through ThemeUtils.getTextColor; otherwise the
     * argument is the accent. Play, pause, previous, next and the time and title labels take the
     * accent, while shuffle and repeat take the inactive tint until their update methods retint
     * them.
     */
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            accentColor = swatch;
        }
        // With no toolbar theme resolved, the inactive colour stays equal to the accent, so
        // inactive indicators look the same as active ones.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), accentColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }


    /**
     * Validates one row and starts SetRingtoneService for it. Checks run in order: external
     * storage mounted, playlist present, row valid, not a live stream, and for the ringtone type a
     * phone radio; the first failure picks a message shown as a long toast. Nothing is shown here
     * on success; SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR
     * actions.
     */
    private void setRingtone(int index, int type) {
        int msgId = 0;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        msgId = R.string.unable_to_set_live_stream;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Without a phone radio a ringtone is refused, while notification and
                        // alarm sounds still proceed.
                        msgId = R.string.unable_to_set_ringtone_on_wifi;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item itself, the asset folder to resolve asset
                        // tracks against, and the RingtoneManager type.
                        intent.putExtra("com.mivorio.dev601399.app707611.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev601399.app707611.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev601399.app707611.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    msgId = R.string.error_could_not_get_selected_item;
                }
            } else {
                msgId = R.string.error_no_playlist;
            }
        } else {
            msgId = R.string.unable_to_set_no_external_storage;
        }

        if (msgId != 0) {
            String message;
            // Only these two messages take the sound name as a format argument; getSoundTypeName
            // throws IllegalArgumentException for a type other than the three RingtoneManager
            // ones.
            if (msgId == R.string.unable_to_set_no_external_storage) {
                message = getString(msgId, getSoundTypeName(type));
            }
            else if (msgId == R.string.unable_to_set_live_stream) {
                message = getString(msgId, getSoundTypeName(type));
            }
            else {
                message = getString(msgId);
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Total-time label, looked up once and cached.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Selects a row and tells the service to play it. The item is read through the adapter, so the
     * adapter must already be set; with no item or no bound service nothing is sent, although the
     * local index has already moved. If the service is not yet bound, the same play intent is used
     * to bind, and onServiceConnected then refreshes the seek bar; otherwise it is refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (listAdapter != null ? listAdapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayOnStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev601399.app707611.extra.TRACK_INDEX", index);
                startService(intent);
                // Forgets the cached title view so updateSeekBar fetches the now-playing text
                // again.
                trackTitleView = null;
                if (!serviceBound) {
                    // serviceBinding keeps onStart from binding a second time while this
                    // connection is pending.
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * Current-time label, looked up once and cached; the blink runnable also hides and shows it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }



    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is stored even when the view cannot be found, so the title is still saved and
     * compared later.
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

    /**
     * Starts a background expansion of the playlist from the resource arrays. It registers, as the
     * manager's current list, a playlist built with only the key, load mode, current shuffle and
     * repeat modes and owner class, then sends the array ids and JSON file name with a
     * save-after-expanding flag. The spinner shows at once; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio226880_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio226880/playlist_707611_601399_226880";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio226880_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226880_track_files);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226880_track_titles);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226880_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226880_track_types);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILENAME", "Audio226880_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }


    /**
     * Binds the list to the RecyclerView, creating the adapter on the first call and handing later
     * lists to it, then scrolls to the row stored by savePlaylistPosition (0 if none). A pending
     * start is settled only when both playlist and service exist; otherwise refreshPending stays
     * set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226880));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    // A deferred play starts the first track only if the service is idle, or
                    // is paused on a different list.
                    if (audioService.isIdle() || (audioService.isPaused() && !playingThis)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent; valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. The later fallbacks to the
     * playlist, then the service, then OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev601399.app707611.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored shuffle order, defaulting to SEQUENTIAL when the key is absent; valueOf
     * throws IllegalArgumentException for an unknown name. The fallbacks to the playlist, then the
     * service, then SEQUENTIAL run only when no preferences object is returned.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev601399.app707611.AudioActivity", Context.MODE_PRIVATE);
        Playlist.PlaylistOrder order = null;
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(modeName);
        }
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
     * Stores the first fully visible row in this activity's private preferences, plus the
     * playlist's playback state name and current index. The layout manager reports -1 when no row
     * is fully visible, which is stored as 0. Called from onPause and before a refresh, so
     * refreshPlaylistView can scroll back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist matches the one shown here; most UI
     * reactions to the service depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result there is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * means no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the progress spinner in the refresh item now if the menu exists, or flags it for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request for it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The bar
     * is looked up afresh on each call and enabled only while the service plays this screen's
     * list. When the player is prepared, max becomes the duration, progress the position (0 for
     * -1), and the one-second updater starts if playing; when unprepared, progress just resets.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when no title view is cached, that is after
                    // playTrack or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only user drags seek, and only while this
                // list is the one playing, while the label follows the thumb whenever the service
                // is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause shows only if the service reports playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the list to the JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.action.SAVE", null,
                this, Audio226880_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.FILENAME", "Audio226880_playlist.json");
        Audio226880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Row tap from the adapter; negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the per-row menu. Each entry's group id names the action and its item id carries the
     * row, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. A row outside the playlist gets no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both its switch and a phone radio, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226880_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Return from the write-settings screen (request 50). If access is now granted and a sound
     * request is parked, the chain moves on to the storage permission step; if not, the parked
     * request is dropped. Other results pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set; a -1 in either means the request was already
                // abandoned.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop go to the service as intents; previous and
     * next drive the service only when it plays this list and otherwise move the local selection
     * and redraw; shuffle and repeat cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands over this screen's list, so pressing play switches the
                    // service to it, starting at the list's current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev601399.app707611.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev601399.app707611.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // With the service not playing this list, the selection moves and rows redraw,
                    // but nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle driven by the stored mode.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own message.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * Acts on a row context-menu choice. The item id is the row index and the group id the action;
     * an item id of -1 or an unknown group goes to the superclass. Sound choices start the
     * permission chain, asking for write-settings first when canWriteSettings is false, and share
     * sends a text/plain ACTION_SEND.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Restart: when the row is the service's current track of this list, seek to 0 and
                // reset the cached progress; for any other row only the cached progress is reset,
                // and only with a bound cache service. Rows redraw only if one of these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean actionTaken = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            actionTaken = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            actionTaken = true;
                        }
                        if (actionTaken) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's description; a missing playlist or item shows an error
                    // toast and nothing is sent.
                    if (shareAllowed) {
                        Intent intent = null;
                        String text = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                text = trackDescription(selected);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getTitle(this, titleId));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (text != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Delete the cached copy, directly through the bound cache service or by a DELETE
                // intent to AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev601399.app707611.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", selected.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Download, for downloadable rows that are not live streams. Cases 11 and 12
                // differ only in the last download argument and the AUTOPLAY extra of the intent
                // fallback: true here, false in 12.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev601399.app707611.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", selected.uri);
                                serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev601399.app707611.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.FROM_URI", selected.uri);
                                serviceIntent.putExtra("com.mivorio.dev601399.app707611.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download works only with a bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Both 14 and 15 simply play the row.
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                // Pause and stop (16, 17) act only when the row is the current track of the list
                // the service is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Track info: remember the row and show the progress dialog; onPrepareDialog for
                // id 3 starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.trackType.isLiveStream();
                            pendingTrack = selected;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, then picks how the playlist arrives. If
     * the manager is idle, an expandable list is loaded from its saved file and a fixed one is
     * built at once from the resource arrays and drawn. If the manager is busy, the activity waits
     * for its broadcast, showing the spinner while an expansion runs. It ends by capturing the
     * rotation and applying the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio226880_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated in the stub's place.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of overwriting it
            // with the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // The stub is hidden if inflation produced no view.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the inflated layout contains it.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so it can skip relaying itself
        // out.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = AppInfo.getTitleId(this);
        }
        boolean trackInfoActive = false;
        // Restore keys match those written in onSaveInstanceState; a saved pending track or an
        // open info dialog marks track info as active.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoActive = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes back on screen.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any deferred start from before recreation is discarded.
        refreshPending = false;
        // Idle manager: this activity starts the load or builds the list itself.
        if (!Audio226880_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226880_track_types, R.array.Audio226880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists up to a day old (86,400,000 ms) are accepted; with track info
                // active the age limit is 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoActive) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Not expandable: build from the resource arrays with shuffle and repeat taken
                // from preferences, and draw it right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio226880/playlist_707611_601399_226880";
                builder = builder.withResources(this, R.array.Audio226880_track_files, R.array.Audio226880_track_titles,
                        R.array.Audio226880_track_descriptions, R.array.Audio226880_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Manager already busy: only a fresh start recomputes expandability, since a restored
            // instance already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio226880_track_types, R.array.Audio226880_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Re-shows the spinner for an expansion still running.
            if (Audio226880_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to derive colours from the theme; onToolbarSwatchReady may
        // recolour later.
        applyToolbarTheme(-1);
    }

    /**
     * Creates managed dialogs: 2 is the track-info dialog built on an inflated layout, 3 the
     * indeterminate progress dialog shown during a lookup. OK and cancel on dialog 2 both clear
     * showingTrackInfo; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops and forgets the running lookup and removes
                // the dialog; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then pins or removes share and keeps or removes refresh.
     * refreshItem is captured here, and a spinner requested earlier is shown now.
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running lookup and drops the service and pending track references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles options items. Refresh saves the scroll position and re-expands. Share builds text
     * from the service's now-playing text and uri when prepared, else from the selected row, else
     * from the app title. The shuffle items apply the mode yet report unhandled so the superclass
     * also sees them; repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String shareTrackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is left out of the share text.
                    if (shareTrackTitle != null && shareTrackTitle.length() > 0 && !shareTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, shareTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = trackDescription(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getTitle(this, titleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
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
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list scroll position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainInstance = false;
    }

    /**
     * Fills dialogs before they show. For 2 each section appears with its heading and divider only
     * when its text is non-empty, and the description restores the scroll offset after layout. For
     * 3 it starts the lookup for pendingTrack: online metadata for a live stream not equal to
     * lastBadStreamUri, asset metadata through an asset file descriptor, file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        // A missing title shows the placeholder text instead of an empty line.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the new text is laid out; an
                        // immediate call would measure against the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // With no pending track, the else branch removes the progress dialog through the
            // handler.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    // A live-stream uri equal to lastBadStreamUri skips the network lookup and
                    // shows empty stream info straight away.
                    if (isNewStream(track.uri)) {
                        OnlineMetadataTask.ResultListener listener = new MetadataResultListener(this, track);
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(listener);
                        trackInfoTask = onlineTask;
                        onlineTask.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
                else {
                    FileMetadataListener listener = new TrackInfoCallback(this, track);
                    // Asset tracks resolve inside the playlist's asset folder: folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri as is.
                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = playlist.assetFolder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        }
                        catch (IOException ex) {
                            // Opening failed: the lookup is cleared and the progress dialog
                            // removed through the handler, after onPrepareDialog returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(track.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        int shuffleItemId = 0;
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedShuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        int repeatItemId = 0;
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedRepeatItem = repeatMenu.findItem(repeatItemId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. Codes 1, 2 and 3 set the parked row as ringtone,
     * notification or alarm sound when granted; the parked request is then cleared in every case,
     * including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from stopped: for an expandable list, resets ads and reads the manager's last
     * status, re-expanding after an expansion or reloading a saved file up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio226880_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and title state under the keys onCreate reads. The scroll offset is read from
     * the live dialog only while it shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless a binding exists or is pending, registers the three
     * receivers, and refreshes the seek bar. The bind intent carries a START action and player
     * type 0, and BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev601399.app707611.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev601399.app707611.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts: state, now-playing text, position, track changes and errors.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app707611.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev601399.app707611.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app707611.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev601399.app707611.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager broadcasts for loading, saving, expanding and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }

        // This can run before the connection arrives; with no service it just disables the bar.
        updateSeekBar();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless the manager is already saving or
     * expanding; the cache task is cancelled; the service is unbound even if the connection never
     * arrived; receivers are unregistered; cached views are dropped so they are looked up again;
     * and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio226880_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // Only a real swatch recolors the controls background. The theme colors are always
        // applied, using textColor as the swatch argument.
        if (swatch != -1) {
            // Kept and used as the controls bar background.
            toolbarSwatch = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver whose onReceive ignores each intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the UI, ignoring all of them unless the service is playing
     * this screen's list. Each state change redraws the rows afterwards.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev601399.app707611.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.STATE");
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing: shows the new title and the pause button, stops blinking and
                        // resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: show play and blink the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Stopped: reset progress, show play, stop blinking, and blank the title
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev601399.app707611.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates only move the bar and label, and only while the bar is
                    // cached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev601399.app707611.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev601399.app707611.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; a real text arriving while the player is stopped
                    // and a title is already showing becomes blank, so a stopped player keeps an
                    // empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev601399.app707611.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev601399.app707611.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded lists become this screen's playlist with
     * the stored shuffle and repeat modes, are attached to the service and redrawn; a failed load
     * triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. && binds tighter than ||, so it
                // is true when the service is bound and either has no playlist or its playlist
                // matches the old one; a null service list gives true, a different list gives
                // false.
                boolean isPlayingThis = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loadedList = Audio226880_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // Modes from preferences override whatever was saved with the list.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved straight back.
                    savePlaylist();
                    // The service was on the old list, so it moves to the new one from position 0.
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the controls and resumes blinking if the service is paused on this
                    // list.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThis = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loadedList = Audio226880_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion finished, so the spinner goes whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev601399.app707611.Audio226880.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev601399.app707611.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws for an unknown status name; statuses other than
                    // ERROR_EXPANDING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the player. For each row
     * the cache service knows, it clears the downloaded flag when caching is off or the file is
     * gone; with the service bound it also starts queued downloads when queueing is on, resets
     * stale PLAYING or STREAMING marks on other rows, and marks the current row streaming, playing
     * or paused. It returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, read from the background thread.
         */
        Audio226880 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isQueueDownloadsEnabled();
                if (activity.audioService != null) {
                    // When the service is on another list, AudioItem.empty() is compared instead
                    // of its current item, so no row counts as current.
                    boolean playlistLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistLoaded ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so onStop's cancel ends the loop
                        // at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded record counts as cached only if caching is enabled
                                // and the file exists; otherwise its flag is cleared.
                                boolean isCached = (cacheItem.downloaded &&
                                        cachingEnabled && activity.isCachedFile(uri));
                                if (cacheItem.downloaded && !isCached) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading only when queue downloads are
                                // enabled and the row is downloadable and not live.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!(playlistLoaded && currentTrack)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row's status follows the player: streaming or playing
                            // while playing, paused while paused, unchanged otherwise.
                            if (playlistLoaded && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isCached = (cacheItem.downloaded &&
                                        cachingEnabled && activity.isCachedFile(uri));
                                if (cacheItem.downloaded && !isCached) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged result skips the redraw.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither RINGTONE_SET nor ERROR needs an action here.
        }
    }
}
