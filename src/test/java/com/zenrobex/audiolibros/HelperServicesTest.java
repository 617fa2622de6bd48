/*
 * Runs the audio cache's work through the helper services that AudioCacheService hands off to.
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read the cache
 * file, and AudioCacheUpdater records a download in another cache's file. Robolectric only records
 * the services the app starts, so each test takes the next recorded intent with startNext, checks
 * that it names the expected class, runs it, and then waits for the local broadcast that ends the
 * step. An HTTP server on a free loopback port answers every path, choosing the status, content
 * type and length from the path. After each test, any slow response is released and the server is
 * stopped.
 */
package com.zenrobex.audiolibros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads, saves, loads and updates of the audio cache, through AudioCacheService and the helper
 * services it starts. Downloads come from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperServicesTest extends HostSupport {
    private static final String CACHE = "com.zenrobex.audiolibros.AudioCache.broadcast.";
    private static final String EXTRA = "com.zenrobex.audiolibros.extra.";
    /**
     * The body of every response. A downloaded file must match these bytes, and PROGRESS must
     * report their count as the total.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Counted down in tearDown so a slow response stops writing before the server stops; the
     * handler waits on it between writes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths ending in .html are served as text/html and paths containing missing get 404;
            // the downloader must refuse both. A length of 0 makes the server send a chunked body
            // of unknown length, so a slow response can keep writing.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("slow") ? 0 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                // A slow download goes on sending until the test ends, for ten seconds at most
                for (int i = 0; path.contains("slow") && i < 500 && !release.await(20, TimeUnit.MILLISECONDS); i++) {
                    out.write(AUDIO);
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // The client went away
            }
        });
        server.start();
        listen(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "SAVED",
            CACHE + "LOADED", CACHE + "STATUS_CHANGE", "com.zenrobex.audiolibros.FileDownloader.broadcast.PROGRESS",
            "com.zenrobex.audiolibros.FileDownloader.broadcast.CANCELLED");
        // The service is created but not started; tests call onStartCommand or its public methods
        // directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Makes name the current cache; its file is not there yet. */
    private void useCache(String name) {
        // Switching to a cache file that does not exist starts AudioCacheLoader, which broadcasts
        // ERROR. The recorded broadcasts are cleared afterwards because await returns the first
        // match in the list, and this ERROR would otherwise answer a later await(ERROR).
        service.switchCache(name, false);
        startNext(AudioCacheLoader.class);
        await(CACHE + "ERROR");
        broadcasts.clear();
    }

    @Test
    public void downloadMarksItemSavesCacheAndKnowsItsFile() throws IOException {
        useCache("download.cache");
        String url = url("/book/chapter 1.mp3");

        // DOWNLOAD starts FileDownloader. The target is named from the URL's last path segment,
        // with the space turned into an underscore, inside the cache directory: chapter 1.mp3
        // becomes chapter_1.mp3.
        service.onStartCommand(new Intent("com.zenrobex.audiolibros.AudioCache.action.DOWNLOAD")
            .putExtra(EXTRA + "FROM_URI", url), 0, 1);
        startNext(FileDownloader.class);
        Intent downloaded = await(CACHE + "DOWNLOADED");

        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(new File(service.getCacheDirectory(), "chapter_1.mp3").getPath(), path);
        // readText reads the file back as text; AUDIO is plain ASCII, so the bytes must match
        // exactly.
        assertArrayEquals(AUDIO, AudioCacheMap.readText(new File(path)).getBytes(StandardCharsets.UTF_8));
        assertEquals(AUDIO.length, await("com.zenrobex.audiolibros.FileDownloader.broadcast.PROGRESS")
            .getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);

        // When the download ends, the service leaves the foreground and starts AudioCacheSaver.
        // The saved file, loaded on its own with capacity 10, must list the URL as cached.
        assertTrue(shadowOf(service).isForegroundStopped());
        startNext(AudioCacheSaver.class);
        assertEquals("download.cache", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "download.cache", 10).isCached(url));

        // Downloading a URL that is already cached still returns true, but it only broadcasts
        // ALREADY_IN_CACHE with the existing path and starts no helper service.
        assertTrue(service.download(url));
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedResponsesGiveErrorsAndKeepNoFile() {
        useCache("refused.cache");
        // Two refusals in turn: an HTML page, rejected by its content type, and a 404, rejected by
        // its status code. Broadcasts and recorded service starts are cleared each round, so await
        // and startNext see only that round's intents.
        for (String path : new String[] {"/error/page.html", "/missing.mp3"}) {
            broadcasts.clear();
            String url = url(path);
            assertTrue(service.download(url));
            startNext(FileDownloader.class);

            String message = await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(path.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            // The refusal leaves the item in ERROR and no file at the path the cache assigned for
            // it.
            assertFalse(new File(service.getFilePath(url)).exists());
            shadowOf(app).clearStartedServices();
        }
    }

    @Test
    public void stoppedDownloadIsCancelled() {
        useCache("stopped.cache");
        String url = url("/slow.mp3");
        assertTrue(service.download(url));
        // The downloader is built by hand instead of with start(), so the test keeps its
        // ServiceController and can destroy the service mid-transfer.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
            Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        // The first PROGRESS shows that the slow body is flowing before the service is destroyed.
        await("com.zenrobex.audiolibros.FileDownloader.broadcast.PROGRESS");

        // Destroying the downloader must cancel the transfer: a CANCELLED broadcast, the item in
        // CANCELLED, and no partial file left at its path.
        downloader.destroy();

        await("com.zenrobex.audiolibros.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void saveOnlyIfChangedAndLoadWaitingBehindTheSave() {
        useCache("saved.cache");
        Intent save = new Intent("com.zenrobex.audiolibros.AudioCache.action.SAVE_CACHE")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED set and an untouched map, no AudioCacheSaver is started.
        service.onStartCommand(save, 0, 1);
        assertNull("nothing changed, nothing saved", shadowOf(app).getNextStartedService());

        // After a change, a forced save starts the saver. The LOAD_CACHE sent right behind it must
        // wait for that save, so nothing else is started yet.
        service.setItemSize("u", 5);
        service.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", false), 0, 2);
        service.onStartCommand(new Intent("com.zenrobex.audiolibros.AudioCache.action.LOAD_CACHE"), 0, 3);
        // The short sleep separates this status change from the save already requested, so the map
        // is changed again while the save is pending.
        SystemClock.sleep(5);
        service.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
        startNext(AudioCacheSaver.class);
        await(CACHE + "SAVED");

        // Because the map changed while saving, this ONLY_IF_CHANGED save does start a saver. The
        // waiting loader was recorded first, once SAVED came, so startNext takes the loader and
        // the saver is the next recorded start.
        service.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        startNext(AudioCacheLoader.class);
        await(CACHE + "LOADED");
        // The loaded file holds size 5 for u, which the save wrote before the load ran.
        assertEquals(5, service.getItem("u").size);
        assertEquals("changed while saving", AudioCacheSaver.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchLoadsTheFileAndKeepsChangesMadeMeanwhile() throws IOException {
        // Writes a cache file holding a downloaded a and a b of size 1, and switches to it with
        // true as the second argument. b is changed to size 2 before the loader runs. After
        // LOADED, a and its path come from the file, and b keeps the 2 set meanwhile, so changes
        // made during the load win over the file's values.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath("a", "/a.mp3");
        stored.setDownloaded("a", true);
        stored.setSize("b", 1);
        stored.save(app, "switch.cache");

        service.switchCache("switch.cache", true);
        service.setItemSize("b", 2);
        startNext(AudioCacheLoader.class);
        await(CACHE + "LOADED");

        assertEquals("switch.cache", service.currentCacheName);
        assertTrue(service.isCached("a"));
        assertEquals("/a.mp3", service.getFilePath("a"));
        assertEquals(2, service.getItem("b").size);
    }

    @Test
    public void missingOrUnreadableCacheFileGivesError() throws IOException {
        // A missing file is tried first, then one whose text is not a cache; both loads end in
        // ERROR. loadFile then asks for the broken file again, and startNext checks that it was
        // AudioCacheLoader that started.
        useCache("missing.cache");
        try (FileOutputStream out = app.openFileOutput("broken.cache", 0)) {
            out.write("not a cache".getBytes(StandardCharsets.UTF_8));
        }
        service.switchCache("broken.cache", false);
        startNext(AudioCacheLoader.class);
        await(CACHE + "ERROR");
        service.loadFile("broken.cache");
        startNext(AudioCacheLoader.class);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws IOException {
        useCache("current.cache");
        service.setItemSize("kept", 1);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setSize("old", 7);
        old.setSize("kept", 9);
        old.save(app, "old.cache");

        // With MERGE_AND_DELETE, the loader folds old.cache into the current map instead of
        // replacing it. old arrives with size 7, and kept keeps the current map's 1 over the
        // file's 9. The file is then deleted, getCache no longer returns it, and a notfound_ flag
        // for it is set in the service's preferences.
        Intent intent = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        start(AudioCacheLoader.class, intent);
        assertEquals("old.cache", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));

        assertEquals(7, service.getItem("old").size);
        assertEquals(1, service.getItem("kept").size);
        // The deletion may land after LOADED, so the test polls for it instead of checking once.
        awaitTrue(() -> !app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.getCache("old.cache"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFileAndAutoplays() throws IOException {
        useCache("this.cache");
        String url = url("/other.mp3");
        File target = new File(app.getCacheDir(), "other.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
            PendingIntent.FLAG_IMMUTABLE);

        // The downloader is started directly, with an explicit target, another cache's filename
        // and an autoplay PendingIntent. On success it starts AudioCacheUpdater with
        // ACTION_SET_DOWNLOADED rather than touching the current cache, and the test polls until
        // that start is recorded.
        start(FileDownloader.class, new Intent(app, FileDownloader.class)
            .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", target.getPath())
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache").putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        awaitTrue(() -> shadowOf(app).peekNextStartedService() != null);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheUpdater.ACTION_SET_DOWNLOADED, update.getAction());
        start(AudioCacheUpdater.class, update);

        // The updater records the URL and target path in other.cache and broadcasts DOWNLOADED.
        // The current map must not gain the URL, and the autoplay intent must have been sent as a
        // test.AUTOPLAY broadcast.
        assertEquals(target.getPath(), await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap other = AudioCacheMap.load(app, "other.cache", 10);
        assertTrue(other.isCached(url));
        assertEquals(target.getPath(), other.getFilePath(url));
        assertFalse(service.cacheMap.contains(url));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));
    }
}
