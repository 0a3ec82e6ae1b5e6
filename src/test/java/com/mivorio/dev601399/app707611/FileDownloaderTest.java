/*
 * Tests FileDownloader as a service and HttpDownloader on its own against a local server serving a
 * track and an HTML page. download builds one request with destination, Accept header and refused
 * MIME types, runs it synchronously and returns every broadcast recorded so far; actions reduces
 * those broadcasts to their last name segment. The queue test also uses a bare socket to hold the
 * first download open while it is cancelled and a second, queued download goes on.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The file downloader alone, and the rules of its HTTP downloads. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Extras are named with this prefix followed by the extra's name.
     */
    private static final String EXTRA = "com.mivorio.dev601399.app707611.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private byte[] track;
    private File target;

    @Before
    public void setUp() throws Exception {
        track = new byte[20000];
        for (int i = 0; i < track.length; i++) {
            // The multiplier of 7 makes this content differ from a plain counting pattern, so
            // bytes out of place fail the comparison.
            track[i] = (byte) (i * 7);
        }
        File www = folder.newFolder("www");
        Files.write(new File(www, "track.mp3").toPath(), track);
        // The HTML page exists only to be refused, since every download lists text/html as
        // unacceptable.
        Files.write(new File(www, "page.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        server = LocalHttpServer.start(www);
        server.proxyHttpThroughIt();
        // target is not created here, so the tests can check whether a download left a file.
        target = new File(folder.getRoot(), "out.mp3");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each download carries the source, the destination path, the Accept header value and the list
     * of refused MIME types.
     */
    private Intent downloadIntent(String uri) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    /** Runs one download as the host runs an IntentService's work; returns the broadcasts. */
    private List<Intent> download(String uri) {
        Intent intent = downloadIntent(uri);
        // onHandleIntent is called directly, so the download is over on return; broadcasts are not
        // cleared, so earlier ones are returned too.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        return shadowOf(app).getBroadcastIntents();
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            String action = intent.getAction();
            // Keeps the last dotted segment and merges repeats in a row, e.g. DOWNLOADING,
            // PROGRESS, PROGRESS, DOWNLOADED becomes DOWNLOADING, PROGRESS, DOWNLOADED.
            String name = action.substring(action.lastIndexOf('.') + 1);
            if (actions.isEmpty() || !actions.get(actions.size() - 1).equals(name)) {
                actions.add(name);
            }
        }
        return actions;
    }

    @Test
    public void downloadReportsProgressThenDownloaded() throws Exception {
        List<Intent> broadcasts = download("http://files.example.com/track.mp3");

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(broadcasts));
        // Index 0 is DOWNLOADING, so index 1 is the first PROGRESS, whose total must be all 20000
        // bytes.
        assertEquals(track.length, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The last PROGRESS, just before DOWNLOADED, reports all 20000 bytes read.
        Intent lastProgress = broadcasts.get(broadcasts.size() - 2);
        assertEquals(track.length, lastProgress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        Intent downloaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals("http://files.example.com/track.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The path is reported in absolute form.
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableTypeOrMissingFileIsAnError() {
        List<Intent> broadcasts = download("http://files.example.com/page.html");
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions(broadcasts));
        assertFalse(target.exists());

        // Clearing leaves only the second download's broadcasts for the next check.
        shadowOf(app).clearBroadcastIntents();
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions(download("http://files.example.com/none.mp3")));
        assertFalse(target.exists());
    }

    @Test
    public void aCancelAnswersCancelledAndIsNotRunAsADownload() {
        Intent cancel = new Intent("com.mivorio.dev601399.app707611.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, cancel).create();
        // startCommand only queues the cancel on the service's own looper, read from the private
        // field mServiceLooper, which is idled below to run it.
        controller.startCommand(0, 1);
        // The host runs the service's queue
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        assertEquals(List.of("CANCELLED"), actions(shadowOf(app).getBroadcastIntents()));
    }

    @Test
    public void cancellingTheRunningDownloadLeavesTheQueuedOnesToRun() throws Exception {
        String slow = "http://files.example.com/slow.mp3";
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        // Port 0 takes a free port; pointing http.proxyPort at this bare socket sends the first
        // download there, where nothing answers until the test writes a reply.
        try (ServerSocket slowServer = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(slowServer.getLocalPort()));
            controller.withIntent(downloadIntent(slow)).startCommand(0, 1);
            controller.withIntent(downloadIntent("http://files.example.com/track.mp3")).startCommand(0, 2);
            // accept waits until the first download, running on the service's own thread, has
            // connected.
            try (Socket connection = slowServer.accept()) {
                // The first download waits for its answer when it is cancelled
                server.proxyHttpThroughIt();
                // The cancel names the slow URI, the download in progress, and leaves the queued
                // one alone.
                controller.withIntent(new Intent("com.mivorio.dev601399.app707611.FileDownloader.action.CANCEL", null, app,
                        FileDownloader.class).putExtra(EXTRA + "FROM_URI", slow)).startCommand(0, 3);
                // As the host does with a service that stops itself
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                }
                BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Reads the request headers up to the empty line before answering.
                while (!request.readLine().isEmpty()) {
                }
                OutputStream answer = connection.getOutputStream();
                // The full 20000-byte answer is sent only after the cancel, and the expected
                // broadcasts show that download ended as CANCELLED.
                answer.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 20000\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                answer.write(track);
            }
        }
        // Idling the service's looper runs the queued track download now that the slow socket is
        // closed.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                actions(shadowOf(app).getBroadcastIntents()));
        assertArrayEquals(track, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        final List<Long> reports = new ArrayList<>();
        HttpURLConnection connection = HttpDownloader.openConnection("http://files.example.com/track.mp3", null, null, 5000, 5000);
        HttpDownloader.download(connection, target, new HttpDownloader.ProgressListener() {
            @Override
            public boolean onProgress(long totalBytes) {
                reports.add(totalBytes);
                // Answering true on the first report ends the download: the assertions expect only
                // that one report and no file left at target.
                return true;
            }

            @Override
            public void onBytesRead(long bytesRead) {
            }
        });
        assertEquals(1, reports.size());
        assertTrue(reports.get(0) > 0);
        assertFalse(target.exists());
    }
}
