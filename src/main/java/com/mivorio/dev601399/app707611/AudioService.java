/*
 * Owns a single MediaPlayer at a time and drives it from the playlist handed in by setPlaylist.
 * Start commands choose what to do, load replaces the player with one for the chosen item, and the
 * player's callbacks move the state on. Every state change goes through setState, which copies the
 * state into the playlist and broadcasts it, so screens follow playback by listening. Until a
 * playlist is set, play, previous and next do nothing. Callbacks from a player that has since been
 * replaced are ignored by comparing it against the current one.
 */
package com.mivorio.dev601399.app707611;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current track of the playlist the screens hand it, with android.media.MediaPlayer.
 * Screens bind to it for its state and send it the play, pause, stop, previous and next actions
 * with startService. Every change is broadcast: STATE_CHANGED, POSITION_CHANGED after a seek,
 * TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED when a track is loaded, and ERROR when the player
 * fails.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public static final String ACTION_START = "com.mivorio.dev601399.app707611.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev601399.app707611.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev601399.app707611.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev601399.app707611.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev601399.app707611.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.mivorio.dev601399.app707611.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev601399.app707611.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev601399.app707611.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.mivorio.dev601399.app707611.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev601399.app707611.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev601399.app707611.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev601399.app707611.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev601399.app707611.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev601399.app707611.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev601399.app707611.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev601399.app707611.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev601399.app707611.broadcast.ERROR";

    /**
     * Where the next track that gets prepared starts, in milliseconds. It is used once.
     */
    public int startPosition = 0;

    private Playlist playlist;
    private MediaPlayer player;
    // The track loaded into the player; kept after a stop until another one is loaded
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    // When set, a bind with the START action plays the playlist's current track
    private boolean playOnStart = false;
    // Echoed in STATE_CHANGED as the screen sent it
    private int playerType = 0;
    // A pause asked for while the track prepares; it is paused, not started, once prepared
    private boolean pauseWhenPrepared = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Playing here needs all four conditions, so binding to a service that is already playing
        // or paused leaves it alone.
        if (intent != null && ACTION_START.equals(intent.getAction()) && playOnStart
                && state == PlaybackState.Stopped && playlist != null) {
            playTrack(playlist.getCurrentIndex());
        }
        // Each bind returns a fresh LocalBinder around this service, through which screens reach
        // the public getters and setters.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (intent != null) {
            // Kept from the previous intent when this one has no extra, so later state broadcasts
            // still echo the last type sent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // Without TRACK_INDEX the playlist's current track is played, which resumes it
                // when it is loaded and paused.
                playTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // load runs only when the playlist actually moved; when previous returns false,
            // nothing is loaded and the current track is left as it is.
            if (playlist != null && playlist.previous()) {
                load(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                load(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY means that if the system kills the service, it is not restarted until a
        // new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Resumes the track at index when it is the one loaded and paused, leaves it playing when it
     * plays, and otherwise loads and plays it.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index the playlist has no item for is ignored without changing the current index.
        if (item == null) {
            return;
        }
        // The index moves before the same-track check, so the playlist points at this track on
        // both paths.
        playlist.setCurrentIndex(index);
        // For example, with track 2 paused, PLAY with index 2 resumes it where it stopped, while
        // PLAY with index 3 loads track 3 afresh.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
            }
            // Broadcast again, so that a list handed over while its track plays shows it
            setState(state == PlaybackState.Preparing ? state : PlaybackState.Playing);
            return;
        }
        load(item);
    }

    /**
     * Opens the item in a new player: an asset under the playlist's folder and a local file are
     * prepared at once, a track on the web is prepared in the background.
     */
    private void load(AudioItem item) {
        // Only one player exists at a time. The old one is released before its replacement is
        // made, so its late callbacks fail the mp != player checks.
        releasePlayer();
        // A pause asked for while the previous track was preparing must not carry over to this
        // one.
        pauseWhenPrepared = false;
        // Set before the broadcasts, so getNowPlayingText and isStreaming below already describe
        // the new item.
        currentItem = item;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing is set before any prepare because onPrepared acts only in that state,
        // including for the synchronous calls below.
        setState(PlaybackState.Preparing);
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                String folder = playlist.assetFolder;
                if (folder != null && folder.length() > 0) {
                    // For example, folder music and uri a.mp3 open music/a.mp3; with an empty
                    // folder the uri is opened as it is.
                    path = folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor);
                } finally {
                    // The descriptor can be closed once the data source is set, because the player
                    // no longer needs it open.
                    descriptor.close();
                }
                player.prepare();
                // prepare blocks until the track is ready and fires no listener here, so
                // onPrepared is called directly to start playback.
                onPrepared(player);
            } else if (isStreaming()) {
                player.setDataSource(item.uri);
                player.setOnPreparedListener(this);
                // Web tracks prepare asynchronously so the calling thread is not blocked;
                // onPrepared comes later through the listener set just above.
                player.prepareAsync();
            } else {
                player.setDataSource(item.uri);
                player.prepare();
                onPrepared(player);
            }
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        } catch (RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a replaced player, and a track that was stopped or failed before it became
        // ready.
        if (mp != player || state != PlaybackState.Preparing) {
            return;
        }
        if (startPosition > 0) {
            // The seek is asynchronous; when it completes, onSeekComplete broadcasts
            // POSITION_CHANGED.
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause that arrived while preparing leaves the track ready but not started, at
        // startPosition if one was set.
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track is followed as the playlist's repeat mode and order say; with nothing left
     * to play the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Here the advance is AUTOMATIC, unlike the MANUAL advance used by the next command.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and advance the playlist.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
            sendBroadcast(intent);
        }
    }

    private void fail() {
        // currentItem is kept, so the error message and the now-playing text still name the track
        // that failed.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private void pause() {
        // Only a playing track is paused; a paused or stopped service ignores the request.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // While preparing there is no started player to pause, so the request is remembered
            // for onPrepared.
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        // Avoids a second STATE_CHANGED when the service is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // stopSelf ends the started service; while a screen stays bound, the service keeps
        // running.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so the list itself shows whether it is the one playing.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The list handed back no longer plays here
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        // The player and state are untouched; the new list takes effect at the next play, start
        // bind, previous, next or track end.
        this.playlist = playlist;
    }

    public void setPlayOnStart(boolean playOnStart) {
        this.playOnStart = playOnStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True when nothing is loaded or playing.
     */
    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a prepared track plays or is paused, when position and duration are known.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the loaded track is played from the web.
     */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.trackType == AudioItem.TrackType.STREAM
                || currentItem.trackType == AudioItem.TrackType.LIVE_STREAM);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The loaded track's title, else its uri; "" when no track was loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * In milliseconds, -1 while no prepared track is loaded.
     */
    public int getPosition() {
        // The -1 keeps callers from querying a player that is released, loading or not yet ready.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, -1 while no prepared track is loaded or the player does not know it.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // A seek before the track is ready is dropped; startPosition is the way to start a
            // track partway through.
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the service reports OFF here and SEQUENTIAL for the order, and
        // setRepeatMode drops the change.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These getters hand callers the service's own action names, so an intent built from them
        // is one onStartCommand understands.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
