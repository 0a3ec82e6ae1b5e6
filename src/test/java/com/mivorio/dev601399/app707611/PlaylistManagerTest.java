/*
 * Tests Audio226880_PlaylistManager and Audio226881_PlaylistManager by running their intents by
 * hand on the test thread. Each test has a LocalHttpServer serving stubs/server/www and an
 * AudioService bound in setUp. runManager drains started Audio226881 manager intents. It records
 * each one as the last dot-separated word of its action plus the status the manager stored. With
 * that record the first test traces load, expand and save across a screen's lifecycle. run880
 * drives the Audio226880 manager one intent at a time and returns its last broadcast, covering the
 * round trip, missing-file and error rules. A final test cancels an expansion from inside the feed
 * request.
 */
package com.mivorio.dev601399.app707611;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlist managers run as the host runs them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file the Audio226881 manager saves under in the app's files directory. The first test
     * requires it to be absent at the start.
     */
    private static final String FILE_881 = "Audio226881_playlist.json";
    private static final List<String> EXPANDED_TITLES = asList("Introduction", "Episode 1: Getting Started",
            "Episode 2: Going Further", "Example Live Radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        // Both current playlists are static, so they are reset before each test.
        Audio226880_PlaylistManager.setCurrentPlaylist(null);
        Audio226881_PlaylistManager.setCurrentPlaylist(null);
        server = LocalHttpServer.start(new File("stubs/server/www"));
        server.proxyHttpThroughIt();
        // The host's part for the screen's bind: the playback service it binds to
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this service's binder, whatever the intent's extras.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs each Audio226881 manager intent started so far and since, then delivers its broadcasts. */
    private List<String> runManager() {
        List<String> handled = new ArrayList<String>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only Audio226881 manager intents are run and recorded. Intents for other services
            // are taken off the queue and skipped.
            if (Audio226881_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(Audio226881_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                String action = intent.getAction();
                // For example, an action ending in .LOAD with stored status NOT_FOUND is recorded
                // as LOAD:NOT_FOUND.
                handled.add(action.substring(action.lastIndexOf('.') + 1) + ":" + Audio226881_PlaylistManager.readStatus(app));
            }
            // Idling after each intent delivers its broadcasts. The expected sequences, such as
            // LOAD followed by EXPAND, show that these broadcasts start the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return handled;
    }

    private static List<String> shownTitles(Audio226881 screen) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void audio226881ExpandsItsFeedSavesItAndLoadsTheSavedFileUntilItIsStale() {
        // Starting with no saved file makes the first load report NOT_FOUND, so the feed is
        // expanded and saved.
        assertTrue(!app.getFileStreamPath(FILE_881).exists());
        ActivityController<Audio226881> first = Robolectric.buildActivity(Audio226881.class).setup();
        assertEquals(asList("LOAD:NOT_FOUND", "EXPAND:SAVED"), runManager());
        assertEquals(EXPANDED_TITLES, shownTitles(first.get()));
        // Stopping the screen starts a save. Draining it here keeps it out of the second screen's
        // record.
        first.pause().stop().destroy();
        runManager();

        ActivityController<Audio226881> second = Robolectric.buildActivity(Audio226881.class).setup();
        // The file just saved is fresh, so it is loaded and no EXPAND appears.
        assertEquals(asList("LOAD:FRESH", "SAVE:SAVED"), runManager());
        assertEquals(EXPANDED_TITLES, shownTitles(second.get()));

        // Refresh expands again, with the progress wheel on the item until the list is back
        MenuItem refresh = shadowOf(second.get()).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(second.get()).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // The action view is set between the click and the drain. Draining the EXPAND and its
        // broadcast clears it.
        assertEquals(asList("EXPAND:SAVED"), runManager());
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED_TITLES, shownTitles(second.get()));
        // Stopped, the screen saves its list; restarted, it loads it again by the stored status
        second.pause().stop();
        assertEquals(asList("SAVE:SAVED"), runManager());
        second.restart().resume();
        assertEquals(asList("LOAD:FRESH", "SAVE:SAVED"), runManager());
        second.pause().stop().destroy();
        runManager();

        File saved = app.getFileStreamPath(FILE_881);
        // Backdating the file by twice the maximum age puts it past any positive limit, so the
        // next load reports STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * Audio226880_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS));
        ActivityController<Audio226881> third = Robolectric.buildActivity(Audio226881.class).setup();
        assertEquals(asList("LOAD:STALE", "EXPAND:SAVED"), runManager());
        assertEquals(EXPANDED_TITLES, shownTitles(third.get()));
    }

    /** Runs one intent through a new Audio226880 manager and returns the broadcast it sent last. */
    private Intent run880(Intent intent) {
        // A new manager per intent, so nothing carries over between calls except the static
        // current playlist and the files written.
        Audio226880_PlaylistManager manager = Robolectric.buildService(Audio226880_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts collect in the shadow application across calls, so the last one is this
        // intent's result. It throws if nothing was ever broadcast.
        return sent.get(sent.size() - 1);
    }

    private static Intent managerIntent(String action, String fileName) {
        return new Intent(action).putExtra(Audio226880_PlaylistManager.EXTRA_FILENAME, fileName);
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() {
        // Every field is set to a non-default value, so a field that is not written or not read
        // back shows up as a difference.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio226880/saved", "Saved list");
        builder.description = "A list to save";
        builder.category = "Tests";
        builder.author = "Someone";
        builder.imageUrl = "http://files.example.com/cover.png";
        Playlist saved = builder.addTracks(new String[]{"a.wav", "http://files.example.com/b.mp3", "http://stream.example.com:8000/live"},
                new String[]{"A", "B", "Live"}, new String[]{"First", "Second", "Third"},
                new String[]{"asset", "stream", "live"}).build();
        AudioItem b = saved.getItem(1);
        b.artist = "Artist";
        b.album = "Album";
        b.year = "2001";
        // Index 2, SHUFFLE and ALL_TRACKS check that playback state round-trips along with the
        // tracks.
        saved.setCurrentIndex(2);
        saved.order = Playlist.PlaylistOrder.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio226880_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Audio226880_PlaylistManager.ACTION_PLAYLIST_SAVED,
                run880(managerIntent(Audio226880_PlaylistManager.ACTION_SAVE, "saved.json")).getAction());

        // Clearing the static playlist first means the playlist read back can only have come from
        // the file.
        Audio226880_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Audio226880_PlaylistManager.ACTION_PLAYLIST_LOADED,
                run880(managerIntent(Audio226880_PlaylistManager.ACTION_LOAD, "saved.json")).getAction());
        Playlist read = Audio226880_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio226880_PlaylistManager.readStatus(app));
        assertEquals(asList(saved.id, saved.title, saved.description, saved.category, saved.author, saved.imageUrl, saved.assetFolder),
                asList(read.id, read.title, read.description, read.category, read.author, read.imageUrl, read.assetFolder));
        assertEquals(asList(2, Playlist.PlaylistOrder.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                asList(read.getCurrentIndex(), read.order, read.repeatMode));
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(saved.getItem(i), read.getItem(i));
        }
    }

    @Test
    public void aMissingFileIsNotLoadedWithNotFound() {
        Intent sent = run880(managerIntent(Audio226880_PlaylistManager.ACTION_LOAD, "missing.json"));
        assertEquals(Audio226880_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(Audio226880_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aSaveWithNoPlaylistOrNoNameIsAnError() {
        // setUp cleared the current playlist, so there is nothing to save.
        Intent sent = run880(managerIntent(Audio226880_PlaylistManager.ACTION_SAVE, "list.json"));
        assertEquals(Audio226880_PlaylistManager.ACTION_PLAYLIST_ERROR, sent.getAction());
        assertEquals("ERROR_SAVING", sent.getStringExtra(Audio226880_PlaylistManager.EXTRA_STATUS));

        Audio226880_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio226880/list", "List").build());
        // An empty file name fails the same way even when a playlist is set.
        sent = run880(managerIntent(Audio226880_PlaylistManager.ACTION_SAVE, ""));
        assertEquals(Audio226880_PlaylistManager.ACTION_PLAYLIST_ERROR, sent.getAction());
        assertEquals("ERROR_SAVING", sent.getStringExtra(Audio226880_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aCancelWhileTheFeedIsFetchedEndsTheExpansionCancelled() throws Exception {
        // Built without an intent. The cancel arrives through onStartCommand, as the host would
        // deliver it, while onHandleIntent is still working.
        final Audio226880_PlaylistManager manager = Robolectric.buildService(Audio226880_PlaylistManager.class).create().get();
        // A feed host that is sent the cancel while it answers
        HttpServer feedHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feedHost.createContext("/", exchange -> {
            // Runs on the HTTP server's thread while the expansion waits for its request. The
            // cancel therefore arrives after the fetch has begun and before any response.
            manager.onStartCommand(new Intent(Audio226880_PlaylistManager.ACTION_CANCEL), 0, 2);
            // An empty track list is enough, since the cancel has already arrived before the body
            // is read.
            byte[] body = "{\"tracks\": []}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feedHost.start();
        // Only the proxy port is changed, so feed requests go to this server on the proxy host set
        // earlier.
        System.setProperty("http.proxyPort", String.valueOf(feedHost.getAddress().getPort()));
        // The error broadcast must carry this id back.
        Audio226880_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio226881/list", "List").build());
        // The Audio226881 screen's resource arrays, so the expansion has that screen's feed entry
        // to fetch.
        Intent expand = new Intent(Audio226880_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio226880_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio226881_track_files)
                .putExtra(Audio226880_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio226881_track_titles)
                .putExtra(Audio226880_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio226881_track_descriptions)
                .putExtra(Audio226880_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio226881_track_types);
        // The server is stopped in finally, with no delay, even if the expansion throws.
        try {
            manager.onHandleIntent(expand);
        } finally {
            feedHost.stop(0);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(Audio226880_PlaylistManager.ACTION_PLAYLIST_ERROR, last.getAction());
        assertEquals("CANCELLED_EXPANDING", last.getStringExtra(Audio226880_PlaylistManager.EXTRA_STATUS));
        assertEquals("Audio226881/list", last.getStringExtra(Audio226880_PlaylistManager.EXTRA_PLAYLIST_ID));
    }
}
