/*
 * Exercises AudioCacheService through the CacheManager returned by its binder, under Robolectric
 * and against a local HTTP server that serves files from a temporary folder. Started services are
 * never run by themselves: each test pulls the next queued service intent and runs it through the
 * TestSupport helpers. The order of runNextService calls therefore mirrors the order in which the
 * cache queues its loader, downloader, saver and updater work. Broadcasts of the six listed
 * actions are recorded in got, so a test can check them with has.
 */
package com.bramerex.mohmad;

import static com.bramerex.mohmad.TestSupport.app;
import static com.bramerex.mohmad.TestSupport.create;
import static com.bramerex.mohmad.TestSupport.handle;
import static com.bramerex.mohmad.TestSupport.idle;
import static com.bramerex.mohmad.TestSupport.has;
import static com.bramerex.mohmad.TestSupport.nextService;
import static com.bramerex.mohmad.TestSupport.runNextService;
import static com.bramerex.mohmad.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bramerex.mohmad.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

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

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Filled with (byte) i, the data repeats a 256-value pattern, so a byte-for-byte compare
     * catches a truncated or reordered download.
     */
    private final byte[] audio = new byte[100000];
    private List<Intent> got;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        Files.write(new File(folder.getRoot(), "track.mp3").toPath(), audio);
        Files.write(new File(folder.getRoot(), "page.html").toPath(), "<html/>".getBytes());
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = TestSupport.serve(folder.getRoot(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        got = TestSupport.record("com.example.audio.AudioCache.broadcast.DOWNLOADED",
                "com.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.example.audio.AudioCache.broadcast.DELETED",
                "com.example.audio.AudioCache.broadcast.ERROR",
                "com.example.audio.AudioCache.broadcast.SAVED",
                "com.example.audio.AudioCache.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Calls onBind directly and casts the result, so the helper depends on the service returning a
     * ServiceBinder that wraps a CacheManager.
     */
    private static CacheManager bind(ServiceController<AudioCacheService> controller) {
        @SuppressWarnings("unchecked")
        ServiceBinder<CacheManager> binder = (ServiceBinder<CacheManager>) controller.get()
                .onBind(new Intent(app(), AudioCacheService.class));
        return binder.getService();
    }

    private static CacheManager startCache(String filename) throws Exception {
        CacheManager cache = bind(Robolectric.buildService(AudioCacheService.class).create());
        cache.setCurrentFile(filename);
        // Runs the single service that setCurrentFile queued, so the cache file is read before the
        // test uses the cache.
        runNextService(); // AudioCacheLoader
        return cache;
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        CacheManager cache = startCache("downloads");
        String key = base + "track.mp3";
        // Robolectric reports a connected network by default, so the download is accepted. The
        // queued request must target FileDownloader and is run in place.
        assertTrue(cache.download(key));
        Intent request = runNextService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());

        String path = cache.getFilePath(key);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(cache.isItemCached(key));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(key).state);
        assertTrue(has(got, "com.example.audio.AudioCache.broadcast.DOWNLOADED"));

        // Asking again for a cached key runs no download service. idle lets the main looper
        // deliver ALREADY_IN_CACHE, and the service must have left the foreground.
        assertTrue(cache.download(key));
        idle();
        assertTrue(has(got, "com.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf((AudioCacheService) cache).isForegroundStopped());

        // Changing the served bytes and then sending DOWNLOAD with OVERWRITE set forces a fresh
        // fetch. The saver queued by the first download has to be drained first; the next service
        // then rewrites the cached file with the three new bytes.
        byte[] changed = {9, 8, 7};
        Files.write(new File(folder.getRoot(), "track.mp3").toPath(), changed);
        ((AudioCacheService) cache).onStartCommand(new Intent("com.example.audio.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.audio.extra.FROM_URI", key)
                .putExtra("com.example.audio.extra.OVERWRITE", true), 0, 1);
        runNextService(); // AudioCacheSaver, after the first download
        runNextService();
        assertArrayEquals(changed, Files.readAllBytes(new File(path).toPath()));

        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is refused and the service leaves the foreground,
        // while deleting still works. DELETED arrives off the test thread, hence waitFor.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "other.mp3"));
        assertTrue(shadowOf((AudioCacheService) cache).isForegroundStopped());
        assertTrue(cache.deleteItem(key));
        waitFor(() -> has(got, "com.example.audio.AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(key));
    }

    @Test
    public void refusedMimeTypeAndMissingFileEndInError() throws Exception {
        CacheManager cache = startCache("errors");
        // page.html is served but has a non-audio type, and missing.mp3 gets a 404. Both are
        // queued before either runs, so their services run in the same order as the keys.
        String[] keys = {base + "page.html", base + "missing.mp3"};
        for (String key : keys) {
            cache.download(key);
        }
        for (String key : keys) {
            runNextService();
            assertEquals(CacheState.ERROR, cache.getItem(key).state);
            assertFalse(cache.isItemCached(key));
            // Even for an errored key getFilePath yields a path, and no file may exist there.
            assertFalse(new File(cache.getFilePath(key)).exists());
        }
        assertTrue(has(got, "com.example.audio.AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        CacheManager cache = startCache("cancel");
        String key = base + "track.mp3";
        cache.download(key);
        // The download intent is taken from the queue but not handled yet. The downloader is
        // created first so that the cancel intent reaches it through onStartCommand while the
        // download is still pending; handling the download afterwards must end CANCELLED and leave
        // no file.
        Intent download = nextService();
        IntentService downloader = create(download);
        cache.cancelDownload(key);
        Intent cancel = nextService();
        downloader.onStartCommand(cancel, 0, 2);
        handle(downloader, download);
        assertEquals(CacheState.CANCELLED, cache.getItem(key).state);
        assertFalse(new File(cache.getFilePath(key)).exists());
    }

    @Test
    public void saveThenLoadInANewService() throws Exception {
        CacheManager cache = startCache("saved");
        // Marks one entry downloaded and available without a real download, so only the save and
        // reload of the map are under test.
        cache.setItemState("http://localhost/a.mp3", CacheState.DOWNLOADED);
        cache.setItemAvailable("http://localhost/a.mp3", true);
        // The second service is built now but created only after the save, so it starts from the
        // written file.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        ((AudioCacheService) cache).onStartCommand(
                new Intent("com.example.audio.AudioCache.action.SAVE_CACHE"), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), runNextService().getComponent().getClassName());
        assertTrue(has(got, "com.example.audio.AudioCache.broadcast.SAVED"));
        assertTrue(app().getFileStreamPath("saved").exists());

        // Registering null under "saved" means the entry checked next has to come from reading the
        // file, which the LOADED broadcast confirms.
        AudioCacheService.registerCacheMap("saved", null);
        CacheManager reread = bind(controller.create());
        reread.setCurrentFile("saved");
        runNextService();
        assertTrue(has(got, "com.example.audio.AudioCache.broadcast.LOADED"));
        assertTrue(reread.isItemCached("http://localhost/a.mp3"));
        assertEquals(CacheState.DOWNLOADED, reread.getItem("http://localhost/a.mp3").state);
    }

    @Test
    public void requestMergeFoldsInAndDeletesTheOtherFile() throws Exception {
        // Writes a separate map file named "other" with one downloaded entry, using the service's
        // default capacity and a null callback.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        other.setState("http://localhost/b.mp3", CacheState.DOWNLOADED);
        other.write(app().getFileStreamPath("other"));

        CacheManager cache = startCache("merged");
        cache.requestMerge("other");
        runNextService();
        assertTrue(cache.isItemPresent("http://localhost/b.mp3"));
        // The other file is deleted off the test thread, so the test polls; afterwards no map is
        // registered under "other".
        waitFor(() -> !app().getFileStreamPath("other").exists());
        assertNull(AudioCacheService.getCacheMap("other"));

        // Merging a file that no longer exists queues no service at all.
        cache.requestMerge("other");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadForAFileNoLongerCurrentGoesThroughTheUpdater() throws Exception {
        // The download is queued while "first" is current, and then the current file switches, so
        // the saver for "first" and the loader for "second" run before the download is handled.
        // The finished download must then queue AudioCacheUpdater, which records it in the "first"
        // file and not in the current map.
        CacheManager cache = startCache("first");
        String key = base + "track.mp3";
        cache.download(key);
        Intent download = nextService();
        cache.setCurrentFile("second");
        runNextService(); // AudioCacheSaver for "first"
        runNextService(); // AudioCacheLoader for "second"
        handle(create(download), download);
        assertEquals(AudioCacheUpdater.class.getName(), runNextService().getComponent().getClassName());

        assertTrue(has(got, "com.example.audio.AudioCache.broadcast.DOWNLOADED"));
        AudioCacheMap first = AudioCacheMap.read(app().getFileStreamPath("first"));
        assertTrue(first.isCached(key));
        assertEquals(CacheState.DOWNLOADED, first.getState(key));
        assertFalse(cache.isItemPresent(key));
    }

    @Test
    public void capacityEvictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        final String[] deleted = new String[1];
        // The callback records a key only when rc is true. With capacity 2, "old" (cached, with a
        // real file) and "kept" fill the map; getItem("old") makes "old" the most recently used,
        // so adding "new" evicts "kept" and adding "newest" then evicts "old", deleting its file.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, rc) -> deleted[0] = rc ? key : null);
        File file = folder.newFile("old.mp3");
        map.setPath("old", file.getPath());
        map.setCached("old", true);
        map.setState("kept", CacheState.READY);
        map.getItem("old");
        map.setState("new", CacheState.QUEUED);
        assertFalse(map.hasItem("kept"));
        map.setState("newest", CacheState.QUEUED);
        waitFor(() -> "old".equals(deleted[0]));
        assertFalse(file.exists());
        assertTrue(map.hasItem("new") && map.hasItem("newest"));
    }
}
