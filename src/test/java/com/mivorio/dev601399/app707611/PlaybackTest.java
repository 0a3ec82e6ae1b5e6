/*
 * Robolectric tests of playback through the two Audio screens. AudioService is built once per test
 * and bound to the screens through the shadow application. ShadowMediaPlayer answers for every
 * data source: two assets, a live stream and an episode, each with a fixed duration. Robolectric
 * only records started services, so run drains them. It gives AudioService intents to the one
 * controller with rising start ids, runs Audio226881_PlaylistManager intents directly, and idles
 * the main looper after each. Tests act on views, call run or runFor, then read the newest player,
 * the service and the screen's text.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import localserver.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playing a row, the controls, shuffle and repeat, and share, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Registered with a 5000 ms duration and a 100 ms preparation delay, so it only reaches
     * STARTED once the looper clock has moved at least 100 ms.
     */
    private static final String LIVE = "http://stream.example.com:8000/live";
    /**
     * Same 100 ms preparation delay, with a 9000 ms duration.
     */
    private static final String EPISODE = "http://files.example.com/episodes/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer shadow created during the test, in creation order, filled by the create
     * listener.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private LocalHttpServer server;
    /**
     * Start ids for intents given to the shared controller. It rises across the test, beginning at
     * 1.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The manager's current playlist is static, so it is reset before each test.
        Audio226881_PlaylistManager.setCurrentPlaylist(null);
        server = LocalHttpServer.start(new File("stubs/server/www"));
        server.proxyHttpThroughIt();
        // 3000 ms and 4000 ms with no preparation delay. The 4000 ms track is the one shown as
        // 0:04.
        addAsset("Audio226880/morning_chime.wav", 3000);
        addAsset("Audio226880/evening_bells.wav", 4000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new MediaInfo(9000, 100));
        // The listener is static, so tearDown removes it. Otherwise players created by later tests
        // would be added to this instance's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The host's part for the screens' bind: the playback service and its binder
        Intent start = new Intent("com.mivorio.dev601399.app707611.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
        server.stop();
    }

    /**
     * Builds the DataSource the way the player gets one from an asset, so assertEquals can compare
     * it with a player's data source. The descriptor is closed either way.
     */
    private DataSource asset(String path) throws IOException {
        AssetFileDescriptor descriptor = app.getAssets().openFd(path);
        try {
            return DataSource.toDataSource(descriptor);
        } finally {
            descriptor.close();
        }
    }

    private void addAsset(String path, int durationMs) throws IOException {
        ShadowMediaPlayer.addMediaInfo(asset(path), new MediaInfo(durationMs, 0));
    }

    /** The host's part: runs what the screens started, then delivers the broadcasts. */
    private void run() {
        // Idling first lets the screens send their start intents before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, so intents started while one is handled are run in the
        // same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every AudioService intent goes to the one service built in setUp, never to a new
                // instance.
                controller.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(Audio226881_PlaylistManager.class.getName())) {
                // A new manager per intent, with onHandleIntent run here on the test thread, so
                // its work is done when run returns.
                Robolectric.buildService(Audio226881_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling after each intent delivers its broadcasts, which may start the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runFor(int millis) {
        // Advances the looper clock, so delayed work such as a stream's preparation or a track's
        // end can happen. For example, 3100 ms passes the 3000 ms chime. Services are then
        // drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        run();
        return activity;
    }

    private static View row(Activity activity, int index) {
        // Row index counts children of the recycler's first child, the same layout LaunchTest
        // reads.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Clicks through the view's own listener, then lets the resulting service intents and
     * broadcasts run.
     */
    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ShadowMediaPlayer player() {
        // The most recently created player. It throws IndexOutOfBoundsException if no track has
        // been opened yet.
        return players.get(players.size() - 1);
    }

    private String shared(Activity activity) {
        // Takes the activity's next started activity, so each call consumes one share intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareRow(Activity activity, int index) {
        // Fills a context menu from the row as a long press would, then picks the item titled
        // Share. If several match the last one wins, and if none matches, null is passed on.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Share")) {
                share = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        return shared(activity);
    }

    @Test
    public void tappingARowPlaysThatTrack() throws IOException {
        Audio226880 screen = open(Audio226880.class);

        row(screen, 1).performClick();
        run();

        // Row 1 is the second track, 4000 ms long, hence 0:04 as the total.
        assertEquals(asset("Audio226880/evening_bells.wav"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Evening Bells", text(screen, R.id.track_title));
        assertEquals("0:04", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertTrue(!shown(screen, R.id.play));
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        // The live stream, row 2, is registered to throw when it is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("connection refused"));
        Audio226880 screen = open(Audio226880.class);

        row(screen, 2).performClick();
        run();

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getDuration());
        assertEquals("Unable to play Example Live Radio", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void controlsDriveThePlayer() throws IOException {
        Audio226880 screen = open(Audio226880.class);
        row(screen, 0).performClick();
        run();
        ShadowMediaPlayer first = player();

        tap(screen, R.id.pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, first.getState());
        assertTrue(shown(screen, R.id.play));
        assertTrue(!shown(screen, R.id.pause));

        tap(screen, R.id.play);
        // Resuming reuses the paused player instead of creating another one.
        assertSame(first, player());
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        assertTrue(shown(screen, R.id.pause));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly, as a user drag would (fromUser true), to the 2100 ms mark.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        run();
        // playing on from where the drag left it
        assertTrue(first.getCurrentPositionRaw() >= 2100 && first.getCurrentPositionRaw() < 2200);
        // 2100 ms shows as 0:02, with the seconds truncated.
        assertEquals("0:02", text(screen, R.id.time_current));

        tap(screen, R.id.next);
        assertEquals(asset("Audio226880/evening_bells.wav"), player().getDataSource());
        assertEquals("Evening Bells", text(screen, R.id.track_title));

        tap(screen, R.id.prev);
        assertEquals(asset("Audio226880/morning_chime.wav"), player().getDataSource());
        assertEquals("Morning Chime", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
        assertTrue(shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));

        // A pause while the live stream prepares holds it paused once it is ready
        row(screen, 2).performClick();
        run();
        tap(screen, R.id.pause);
        // 200 ms passes the stream's 100 ms preparation delay. The player is PREPARED but held
        // paused.
        runFor(200);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, player().getState());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatButtonsAreKeptAndFollowedAtATracksEnd() throws IOException {
        Audio226880 screen = open(Audio226880.class);

        // Three taps on shuffle leave it on: on, off, then on.
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_shuffle);
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A new screen reads both modes back
        Audio226880 again = open(Audio226880.class);
        // onPrepareOptionsMenu is called by hand so the checked states reflect the modes chosen on
        // the first screen.
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        run();
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());

        // ONE_TRACK plays the ended track again
        row(again, 0).performClick();
        run();
        // 3100 ms passes the chime's 3000 ms end. ONE_TRACK plays it again in a second player, so
        // two players exist.
        runFor(3100);
        assertEquals(2, players.size());
        assertEquals(asset("Audio226880/morning_chime.wav"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // ALL_TRACKS goes from the last track to the first
        tap(again, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // Row 2, the live stream: runFor(200) gets it past the 100 ms preparation, then 5100 ms
        // more passes its 5000 ms end.
        row(again, 2).performClick();
        run();
        runFor(200);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        runFor(5100);
        assertEquals(asset("Audio226880/morning_chime.wav"), player().getDataSource());
        // From the last index, 2, ALL_TRACKS wraps to index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // OFF stops after the last track
        tap(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        row(again, 2).performClick();
        run();
        // 5300 ms covers the 100 ms preparation and the 5000 ms of play. With repeat off the
        // stream ends, playback stops, and the index stays at 2.
        runFor(5300);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(again, R.id.play));
    }

    @Test
    public void shareSendsTheTrackTexts() {
        Audio226881 screen = open(Audio226881.class);
        // Row 1 is the first episode, which the playlist manager placed after Introduction.
        assertEquals("Episode 1: Getting Started", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText());

        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played yet, the menu share names the first row and carries no address.
        assertEquals("Listening to Introduction", shared(screen));
        assertEquals("Listening to Episode 1: Getting Started (Example Podcast, Example Podcasters, 2016) " + EPISODE,
                shareRow(screen, 1));

        row(screen, 1).performClick();
        run();
        // The episode has a 100 ms preparation delay, so 200 ms gets it to STARTED.
        runFor(200);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        shadowOf(screen).clickMenuItem(R.id.share);
        // Once the episode plays, the menu share names the current track and its address, without
        // the bracketed details.
        assertEquals("Listening to Episode 1: Getting Started " + EPISODE, shared(screen));
    }
}
