package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import localserver.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The row context menu's "Track info" of both screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Dialog texts are joined with the platform line separator, so the expected strings are built
     * with it.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The live stream's address; a failed status lookup records it in lastBadStreamUri.
     */
    private static final String LIVE = "http://stream.example.com:8000/live";

    /**
     * The root for a server that serves nothing, used for a stream with no status page.
     */
    @Rule
    public TemporaryFolder emptyFolder = new TemporaryFolder();

    private LocalHttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The current playlist is set through static methods and outlives one test's screens, so
        // it is cleared first.
        Audio226880_PlaylistManager.setCurrentPlaylist(null);
        Audio226881_PlaylistManager.setCurrentPlaylist(null);
        server = LocalHttpServer.start(new File("stubs/server/www"));
        server.proxyHttpThroughIt();
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
        // Undoes setFileDescriptorTransform and other DataSource setup so it does not carry into
        // the next test.
        DataSource.reset();
    }

    private Audio226880 open226880() {
        return Robolectric.buildActivity(Audio226880.class).setup().get();
    }

    /** Its feed entry is expanded by its playlist manager: Introduction, two episodes, the live stream. */
    private Audio226881 open226881() throws Exception {
        Audio226881 screen = Robolectric.buildActivity(Audio226881.class).setup().get();
        // Runs the pending services so the feed rows are in the list before a test picks one.
        host.runServices(30000);
        return screen;
    }

    /** Picks "Track info" on the row's context menu. */
    private static void pickTrackInfo(Activity screen, int row) {
        // The item id is the row position and group 6 selects Track info; onContextItemSelected
        // must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** Picks "Track info" on the row's context menu and waits for the lookup it starts, if any. */
    private static void trackInfo(Activity screen, int row) throws Exception {
        pickTrackInfo(screen, row);
        // Null means no lookup was started, as for a stream already known to have no status page.
        MetadataTask task = screen instanceof Audio226880
                ? ((Audio226880) screen).trackInfoTask : ((Audio226881) screen).pendingTask;
        if (task != null) {
            // Waits up to ten seconds for the background work; its result reaches the dialog only
            // once the main looper is idled below.
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // A hidden or gone view counts as not shown and gives null, so a test can assert a missing
        // section with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamInfoShowsTheServersStatsUnderTheTitleInBothScreens() throws Exception {
        Activity[] screens = {open226880(), open226881()};
        // The live stream is row 2 in Audio226880 and row 3 in Audio226881, which first lists
        // Introduction and two episodes.
        int[] liveRows = {2, 3};
        for (int i = 0; i < screens.length; i++) {
            trackInfo(screens[i], liveRows[i]);
            // The stream's title, a blank line, then the song from the status page.
            assertEquals("Example Live Radio" + NL + NL + "Example Artist - Morning Song", shown(R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 3 (9 unique)" + NL + "Peak listeners: 12" + NL
                    + "Max listeners: 100" + NL + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
            assertEquals("The live broadcast of Example Radio.", shown(R.id.description_text));
        }
        // A file's info after a stream's shows no stream stats (Robolectric prepares a managed
        // dialog only when it is made, so the old one is removed)
        screens[1].removeDialog(2);
        trackInfo(screens[1], 0);
        assertEquals("Introduction", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void assetInfoShowsTheTagsOfTheAsset() throws Exception {
        // Every opening of one asset shares its offset, whatever descriptor it is read through.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio226880 first = open226880();
        // Title and artist differ per screen, so the test can tell whose values are shown.
        tag(first, "Audio226880/morning_chime.wav", "Chime Tag", "Bell Ringers");
        trackInfo(first, 0);
        // This screen keeps the item's title and description and adds the tags' artist, album and year.
        assertEquals("Morning Chime", shown(R.id.title_text));
        assertEquals("Bell Ringers", shown(R.id.artist_text));
        assertEquals("Sounds", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
        assertEquals("A short chime to start the day.", shown(R.id.description_text));

        Audio226881 second = open226881();
        tag(second, "Audio226881/introduction.wav", "Intro Tag", "Podcast Host");
        trackInfo(second, 0);
        // This one shows the tags alone; the genre stands for the description.
        assertEquals("Intro Tag", shown(R.id.title_text));
        assertEquals("Podcast Host", shown(R.id.artist_text));
        assertEquals("Sounds", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
        assertEquals("Ambient", shown(R.id.description_text));
    }

    @Test
    public void aFilesInfoStillBeingReadWhenTheScreenTurnsIsShownOnTheNewScreen() throws Exception {
        // setup brings the screen up as open226881 does, but the controller is kept so the screen
        // can be recreated.
        ActivityController<Audio226881> controller = Robolectric.buildActivity(Audio226881.class).setup();
        host.runServices(30000);
        // The asset is still being read when the screen turns
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // With the paused executor the lookup started here stays queued, so recreate happens while
        // it is still pending.
        pickTrackInfo(controller.get(), 0);
        // The new screen's list comes back through its playlist manager, after Android has
        // prepared the restored dialog again (Robolectric restores no managed dialogs)
        controller.recreate();
        Audio226881 turned = controller.get();
        turned.onPrepareDialog(3, turned.onCreateDialog(3));
        host.runServices(30000);
        assertEquals("Introduction", shown(R.id.title_text));
    }

    /**
     * Registers the title, the artist, album Sounds, year 2019 and genre Ambient for the data
     * source made from the asset's descriptor, start offset and length. With the test's transform
     * in place, the key depends on the offset and not on which descriptor the screen opens.
     */
    private static void tag(Activity screen, String asset, String title, String artist) throws Exception {
        try (AssetFileDescriptor fd = screen.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        }
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAloneAndIsNotFetchedAgain() throws Exception {
        Audio226881 screen = open226881();
        server.stop();
        // Restarting on an empty folder leaves the status page unserved, while the screen's rows
        // stay loaded.
        server = LocalHttpServer.start(emptyFolder.getRoot());
        server.proxyHttpThroughIt();
        trackInfo(screen, 3);
        assertEquals("Example Live Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        // The failed lookup is remembered by the stream's URI.
        assertEquals(LIVE, screen.lastBadStreamUri);

        ShadowDialog.getLatestDialog().dismiss();
        pickTrackInfo(screen, 3);
        // A stream remembered as bad starts no lookup, so the dialog appears after just idling the
        // looper.
        assertNull(screen.pendingTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Example Live Radio", shown(R.id.title_text));
    }

    @Test
    public void aServerOutOfReachIsTriedAgainNextTime() throws Exception {
        Audio226880 screen = open226880();
        // Binding port 0 takes a free port, which is closed at once, so the proxy port has no
        // listener and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        trackInfo(screen, 2);
        assertEquals("Example Live Radio", shown(R.id.title_text));
        // A refused connection is not recorded as a bad stream, unlike a missing status page.
        assertNull(screen.lastBadStreamUri);

        pickTrackInfo(screen, 2);
        // So a second pick starts a new lookup; waiting on it lets it finish before tearDown stops
        // the server.
        assertNotNull(screen.trackInfoTask);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
    }
}
