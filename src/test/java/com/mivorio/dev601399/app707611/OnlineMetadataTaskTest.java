/*
 * Drives OnlineMetadataTask against a LocalHttpServer that proxies HTTP and serves a temporary
 * folder, with the status page held in the file 7.html. Each test writes a page with serve and
 * runs the task through read. It then inspects reports, which holds every StreamInfo and failure
 * string the listener received, in order. On failure the listener receives the failure first and
 * then the shared empty StreamInfo. tearDown stops the server and clears both proxy properties, so
 * no test inherits another's routing.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalHttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of reading a SHOUTcast status page. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMetadataTaskTest {
    /**
     * The stream address handed to the task, which also comes back at the start of every failure
     * string.
     */
    private static final String STREAM = "http://stream.example.com:8000/live/stream.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalHttpServer server;
    /**
     * Listener calls in arrival order: StreamInfo objects for successes, and strings of the form
     * "uri failure" for failures.
     */
    private final List<Object> reports = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(String page) throws Exception {
        // A second serve in one test replaces the server, so the page written last is the one
        // served.
        if (server != null) {
            server.stop();
        }
        // With null, no file is written. A page written earlier in the same test would still be in
        // the folder.
        if (page != null) {
            Files.write(new File(folder.getRoot(), "7.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
        }
        server = LocalHttpServer.start(folder.getRoot());
        server.proxyHttpThroughIt();
    }

    private void read() throws Exception {
        OnlineMetadataTask task = new OnlineMetadataTask(new OnlineMetadataTask.ResultListener() {
            @Override
            public void onStreamInfo(StreamInfo streamInfo) {
                reports.add(streamInfo);
            }

            @Override
            public void onFailure(String uri, int failure) {
                // Joins the uri and the failure code with one space, the form the asserts rebuild.
                reports.add(uri + " " + failure);
            }
        });
        task.execute(STREAM);
        // Waits for the background work for at most ten seconds. get throws TimeoutException
        // beyond that.
        task.get(10, TimeUnit.SECONDS);
        // The listener is called through the main looper, so reports stays empty until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBarePageIsReadWithCommasKeptInTheSongTitle() throws Exception {
        // Spaces around numbers are accepted, and everything after the sixth comma is the title,
        // commas included. The fields read 4 current, 0 status, 7 peak, 50 max, 6 unique, 64
        // bitrate.
        serve(" 4, 0 ,7,50,6,64,Band, The - Song, Part 2\n");
        read();
        assertEquals(1, reports.size());
        StreamInfo info = (StreamInfo) reports.get(0);
        assertEquals(4, info.currentListeners);
        assertEquals(0, info.serverStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(6, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Band, The - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void aPageNotInTheStatusFormIsABadPage() throws Exception {
        // An HTML page with a word where the third number goes.
        serve("<html><head><title>SHOUTcast</title></head><body>4,1,seven,50,6,64,Song</body></html>");
        read();
        assertEquals(STREAM + " " + OnlineMetadataTask.BAD_STATUS_PAGE, reports.get(0));
        // assertSame: the failure is followed by the single shared empty instance, not a fresh
        // StreamInfo.
        assertSame(StreamInfo.empty(), reports.get(1));

        // Cleared between the two pages so that index 0 is again this read's failure.
        reports.clear();
        // An HTML page carrying only six numbers and no title.
        serve("<html><body>4,1,7,50,6,64</body></html>");
        read();
        assertEquals(STREAM + " " + OnlineMetadataTask.BAD_STATUS_PAGE, reports.get(0));
    }

    @Test
    public void aServerWithoutTheStatusPageHasNone() throws Exception {
        serve(null);
        read();
        assertEquals(STREAM + " " + OnlineMetadataTask.NO_STATUS_PAGE, reports.get(0));
        assertSame(StreamInfo.empty(), reports.get(1));
    }

    @Test
    public void anUnreachableServerIsAConnectionFailure() throws Exception {
        int closedPort;
        // Binds a free port and closes the socket at once, leaving a port with nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // No server is started here. The proxy properties point straight at the closed port, and
        // tearDown clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        read();
        assertEquals(STREAM + " " + OnlineMetadataTask.CONNECTION_FAILED, reports.get(0));
        assertSame(StreamInfo.empty(), reports.get(1));
    }
}
