/*
 * Drives the audio cache in two ways: as a bound client would, through the ServiceApi that
 * AudioCacheService's LocalBinder hands out, and as Android would, through onStartCommand with a
 * DELETE intent. Results are read back from the ServiceApi and from the local broadcasts that
 * HostSupport records, which are STATUS_CHANGE, DELETED and ERROR. Files are written into the
 * app's cache directory and recorded and pinned in the cache map before the calls under test. The
 * last test uses AudioCacheMap on its own to check how merge settles keys that both maps hold.
 */
package com.zenrobex.audiolibros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The audio cache as a bound client and Android's intents use it through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest extends HostSupport {
    /**
     * Prefix shared by the cache's broadcast actions; each use appends the action name.
     */
    private static final String CACHE = "com.zenrobex.audiolibros.AudioCache.broadcast.";
    private AudioCacheService service;
    private ServiceApi api;

    /**
     * Runs before every test. The receiver must be in place before the service can broadcast, and
     * the service is only created, not started, so no start command runs until a test sends one.
     */
    @Before
    public void bind() {
        listen(CACHE + "STATUS_CHANGE", CACHE + "DELETED", CACHE + "ERROR");
        Intent intent = new Intent(app, AudioCacheService.class);
        service = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        @SuppressWarnings("unchecked")
        LocalBinder<ServiceApi> binder = (LocalBinder<ServiceApi>) service.onBind(intent);
        api = binder.getService();
    }

    /**
     * Writes a one-byte file, records its path for the URL straight into the service's cache map
     * and pins the item, so the URL counts as cached with a real file behind it. The file is
     * returned so a test can check whether it survives.
     */
    private File cachedFile(String url, String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        service.cacheMap.setPath(url, file.getPath());
        api.setItemPinned(url, true);
        return file;
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        String url = "http://127.0.0.1/a.mp3";
        // An unknown URL still gives an item, with the same status as CacheItem.empty(), and
        // counts as not downloaded.
        assertEquals(CacheItem.empty().status, api.getItem(url).status);
        assertFalse(api.isDownloaded(url));

        // Setting a status broadcasts STATUS_CHANGE with the URL in extra FILE and the status name
        // in extra STATUS.
        api.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
        Intent change = await(CACHE + "STATUS_CHANGE");
        assertEquals(url, change.getStringExtra("com.zenrobex.audiolibros.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("com.zenrobex.audiolibros.extra.STATUS"));

        api.setItemStatusWithIndex(url, 2, CacheItem.CacheStatus.DOWNLOADING);
        api.setItemSize(url, 300);
        api.setItemPinned(url, true);
        CacheItem item = api.getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        assertEquals(2, item.index);
        assertEquals(300, item.size);
        // Per these asserts, an item marked DOWNLOADING with a size and a pin counts as both
        // cached and downloaded.
        assertTrue(api.isCached(url));
        assertTrue(api.isDownloaded(url));
        assertTrue(api.getCacheDirectory().endsWith("AudioCache"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws IOException {
        String url = "http://127.0.0.1/b.mp3";
        File file = cachedFile(url, "b.mp3");
        assertEquals("b.mp3", api.getItemName(url));

        // The delete arrives as Android would send it: a DELETE action with the URL in FROM_URI,
        // passed to onStartCommand.
        service.onStartCommand(new Intent("com.zenrobex.audiolibros.AudioCache.action.DELETE")
            .putExtra("com.zenrobex.audiolibros.extra.FROM_URI", url), 0, 1);
        Intent deleted = await(CACHE + "DELETED");

        // DELETED carries the removed file's path in TO_PATH. The item stays in the map, reset to
        // READY and no longer cached, so a second delete returns false.
        assertEquals(file.getPath(), deleted.getStringExtra("com.zenrobex.audiolibros.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(api.isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, api.getItem(url).status);
        assertFalse("an item no longer cached is not deleted again", api.delete(url));
    }

    @Test
    public void fileThatCannotBeDeletedGivesError() throws IOException {
        String url = "http://127.0.0.1/c.mp3";
        // The file is replaced by a directory of the same name that holds a child, and deleting a
        // non-empty directory fails.
        File dir = cachedFile(url, "c.mp3");
        dir.delete();
        assertTrue(new File(dir, "inside").mkdirs());

        // delete still returns true here; the failure shows only in the ERROR broadcast, whose
        // message names the path, and the item stays cached.
        assertTrue(api.delete(url));
        Intent error = await(CACHE + "ERROR");

        assertEquals("Unable to delete file " + dir.getPath(),
            error.getStringExtra("com.zenrobex.audiolibros.extra.ERROR_MESSAGE"));
        assertTrue(api.isCached(url));
    }

    @Test
    public void withoutNetworkNothingIsDownloadedOrDeleted() throws IOException {
        String url = "http://127.0.0.1/d.mp3";
        File file = cachedFile(url, "d.mp3");
        // With no active network, delete and download must both return false and the service must
        // leave the foreground. The file must stay, and no helper service may be started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(null);

        assertFalse(api.delete(url));
        assertFalse(api.download("http://127.0.0.1/e.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(file.exists());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * With first.mp3 already in the map, getDefaultSize() more URLs (0.mp3 upward) are added by
     * setting their sizes. The test expects the eldest, first.mp3, to be evicted despite its pin:
     * its file is deleted and DELETED is broadcast with its URL in FROM_URI, while 0.mp3 stays
     * downloaded.
     */
    @Test
    public void eldestEntryGoesPastCapacity() throws IOException {
        String url = "http://127.0.0.1/first.mp3";
        File file = cachedFile(url, "first.mp3");
        for (int i = 0; i < AudioCacheService.getDefaultSize(); i++) {
            api.setItemSize("http://127.0.0.1/" + i + ".mp3", i);
        }

        Intent deleted = await(CACHE + "DELETED");

        assertEquals(url, deleted.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(api.isDownloaded(url));
        assertTrue(api.isDownloaded("http://127.0.0.1/0.mp3"));
    }

    @Test
    public void mergeKeepsBothMapsAndTheOtherMapsItemsWin() {
        // y is set in both maps, with size 1 in into and size 2 in other; after merge, into must
        // hold 2. x, which only into holds, must be kept, and z, which only other holds, must be
        // added with its ERROR status.
        AudioCacheMap into = new AudioCacheMap(10, null);
        into.setSize("x", 1);
        into.setSize("y", 1);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setSize("y", 2);
        other.setStatus("z", CacheItem.CacheStatus.ERROR);

        into.merge(other);

        assertEquals(1, into.getItem("x").size);
        assertEquals(2, into.getItem("y").size);
        assertEquals(CacheItem.CacheStatus.ERROR, into.getItem("z").status);
    }
}
