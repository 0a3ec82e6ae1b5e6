/*
 * Runs AudioCacheService through its intents the way the host would, serving a 20000-byte track
 * from a temporary folder through the local server. runStartedServices takes each service the code
 * under test started, runs its work synchronously, and idles the main looper after each, so the
 * whole chain finishes before the assertions. cacheBroadcasts reads and then clears the recorded
 * broadcasts, so every call sees only what was sent since the previous one. The tests cover
 * downloading, already-cached requests, deleting, failed downloads, saving and switching cache
 * files, missing storage and parcelling the cache map.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowEnvironment;

/** The audio cache service, run as the host runs it, with the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and extras are this prefix followed by "AudioCache.action.", "AudioCache.broadcast."
     * or "extra." and a name.
     */
    static final String PREFIX = "com.mivorio.dev601399.app707611.";
    static final String URI = "http://files.example.com/episodes/episode1.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private byte[] track;

    @Before
    public void setUp() throws Exception {
        // Storage is reported mounted in every test; withoutStorageNothingIsDownloaded overrides
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        track = new byte[20000];
        for (int i = 0; i < track.length; i++) {
            // The cast keeps the low byte, so the content runs 0..255 over and over and any
            // shifted or lost byte fails the comparison.
            track[i] = (byte) i;
        }
        File episodes = folder.newFolder("episodes");
        // The server root is the folder's root, so the file's path /episodes/episode1.mp3 matches
        // the path in URI.
        Files.write(new File(episodes, "episode1.mp3").toPath(), track);
        server = LocalHttpServer.start(folder.getRoot());
        server.proxyHttpThroughIt();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * An explicit intent to AudioCacheService; a null value is still put under the extra's name.
     */
    static Intent cacheIntent(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return intent.putExtra(PREFIX + "extra." + extra, value);
    }

    /** Does the host's part for each service started: runs its intent, then delivers broadcasts. */
    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes what it returns, so the loop ends once the queue is empty,
        // including services started while earlier ones ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // onHandleIntent is called directly, so each service's work runs on the test thread
            // and is over before the next one is taken.
            if (name.equals(FileDownloader.class.getName())) {
                ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                ServiceController<AudioCacheSaver> c = Robolectric.buildService(AudioCacheSaver.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            } else {
                ServiceController<AudioCacheLoader> c = Robolectric.buildService(AudioCacheLoader.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            }
            // Idling after each service delivers what it posted to the main thread before the next
            // one runs, keeping the broadcasts in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The service's own broadcasts, a STATUS_CHANGE with its status. */
    private List<String> cacheBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Broadcasts without the AudioCache prefix, such as those of other components, are
            // ignored.
            if (action.startsWith(PREFIX + "AudioCache.broadcast.")) {
                String name = action.substring((PREFIX + "AudioCache.broadcast.").length());
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                // A broadcast with a STATUS extra is recorded as name:status, e.g.
                // "STATUS_CHANGE:QUEUED"; others by name only, e.g. "DOWNLOADED".
                actions.add(status != null ? name + ":" + status : name);
            }
        }
        // Clearing makes the next call return only the broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void downloadKeepsTheTrackInTheCacheFolderUntilDeleted() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", "FROM_URI", URI)).create().startCommand(0, 1);
        AudioCacheService service = controller.get();
        runStartedServices();

        File file = new File(service.getFilePath(URI));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(URI));
        assertTrue(service.getItem(URI).downloaded);
        // The queued status comes first, then the downloading status and notice, then the
        // downloaded status and notice.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), cacheBroadcasts());

        controller.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", URI)).startCommand(0, 2);
        // A download of an already cached URI starts no service and answers READY and
        // ALREADY_IN_CACHE.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), cacheBroadcasts());

        controller.withIntent(cacheIntent("DELETE", "FROM_URI", URI)).startCommand(0, 3);
        // The delete runs on a background thread and reports on the main one.
        for (int i = 0; i < 200 && service.getItem(URI).downloaded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.getItem(URI).downloaded);
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), cacheBroadcasts());
    }

    @Test
    public void aDeleteEndingAfterTheServiceStillReportsTheFileDeleted() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", "FROM_URI", URI)).create().startCommand(0, 1);
        runStartedServices();
        File file = new File(controller.get().getFilePath(URI));
        // Drops the download's broadcasts so only the delete's are collected below.
        cacheBroadcasts();

        controller.withIntent(cacheIntent("DELETE", "FROM_URI", URI)).startCommand(0, 2);
        // The service is destroyed while its delete may still be running on the background thread.
        controller.destroy();
        List<String> broadcasts = new ArrayList<>();
        for (int i = 0; i < 200 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            broadcasts.addAll(cacheBroadcasts());
        }
        assertFalse(file.exists());
        // DELETED must be the last broadcast even though the service was already destroyed.
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aFailedDownloadReportsItsUriAndTheReason() {
        String missing = "http://files.example.com/episodes/none.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", "FROM_URI", missing)).create().startCommand(0, 1).get();
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The ERROR broadcast comes last, and both its FILE and ERROR_MESSAGE extras carry the
        // missing URI.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheComesBackWhenASessionSwitchesToIt() {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("START", "FILENAME", null)).create().startCommand(0, 1);
        String fileName = first.get().generateFileName(URI);
        first.get().setFilePath(URI, fileName);
        first.get().setDownloaded(URI, true);
        first.get().setProgressAndStatus(URI, 40, CacheItem.CacheState.DOWNLOADED);
        first.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", "Audio226881_cache.dat")).startCommand(0, 2);
        runStartedServices();
        first.destroy();
        assertEquals(Arrays.asList("STATUS_CHANGE:DOWNLOADED", "SAVED"), cacheBroadcasts());

        // The second service is created without a start command and gets its data only through
        // switchCache.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCache("Audio226881_cache.dat");
        runStartedServices();

        assertEquals(Arrays.asList("LOADED"), cacheBroadcasts());
        CacheItem item = second.getItem(URI);
        assertTrue(item.downloaded);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(fileName, second.getFileName(URI));
    }

    @Test
    public void switchingFilesSavesTheLoadedCacheBeforeLoadingTheOther() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache("A.dat");
        runStartedServices();
        service.setStatus(URI, CacheItem.CacheState.QUEUED);

        service.switchCache("B.dat");
        // peekNextStartedService leaves the intent queued, so runStartedServices below still runs
        // the save.
        Intent save = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("A.dat", save.getStringExtra(PREFIX + "extra.FILENAME"));
        runStartedServices();
        // Loading B, which was never saved, leaves a cache without the URI.
        assertFalse(service.contains(URI));

        service.switchCache("A.dat");
        runStartedServices();
        // QUEUED returns because A was saved with it when B was loaded; the broadcasts then are
        // LOADED for A, the status change, SAVED for A, LOADED for B, SAVED for B and LOADED for
        // A.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(URI));
        // A file never saved loads as an empty cache.
        assertEquals(Arrays.asList("LOADED", "STATUS_CHANGE:QUEUED", "SAVED", "LOADED", "SAVED", "LOADED"),
                cacheBroadcasts());
    }

    @Test
    public void withoutStorageNothingIsDownloaded() {
        // Storage removed before the service is created, so the DOWNLOAD command meets no storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                cacheIntent("DOWNLOAD", "FROM_URI", URI)).create().startCommand(0, 1).get();
        // No downloader is started and the URI never enters the cache.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(URI));
    }

    @Test
    public void theCacheMapCrossesIntentsWithEveryItemAndNamesEachUriApart() {
        AudioCacheMap map = new AudioCacheMap();
        String other = "http://files.example.com/other/episode1.mp3";
        // The map is used directly, without a service.
        map.setFilePath(URI, map.generateFileName(URI));
        map.setProgressAndStatus(URI, 12, CacheItem.CacheState.PAUSED);
        map.setDownloaded(URI, true);
        // The other URI shares the file name episode1.mp3, yet its generated name differs while
        // keeping the .mp3 extension.
        assertTrue(map.generateFileName(other).endsWith(".mp3"));
        assertFalse(map.generateFileName(other).equals(map.getFileName(URI)));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read starts from position 0, where the write began.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(map.getFilePath(URI), copy.getFilePath(URI));
        assertEquals(12, copy.getItem(URI).progress);
        assertEquals(CacheItem.CacheState.PAUSED, copy.getStatus(URI));
        // isCached is true because the item was marked downloaded before the map was written.
        assertTrue(copy.isCached(URI));
        assertFalse(copy.contains(other));
    }
}
