/*
 * Starts the playlist service with its LOAD, SAVE, EXPAND and CANCEL intents, then checks the
 * broadcasts it sends and the status it stores. Each test begins from a trackless playlist, built
 * by an Expander with an id, a name, a source, options, metadata and extras, and set as the
 * service's last playlist. EXPAND reads each track's file, title, description and type from
 * string-array resources passed by id. SAVE writes the last playlist to the named file, and LOAD
 * reads one back and makes it current. A result is read from the broadcast's status extra or, when
 * that is absent, from the stored status.
 */
package com.zenrobex.audiolibros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The playlist service, started by its intents, loading, expanding and saving playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends HostSupport {
    /**
     * Actions and broadcasts are built on the service's prefix, under action. and broadcast.
     * respectively; the error broadcast has its own constant.
     */
    private static final String PREFIX = Audioplayer_1610965202_fb5258a7e4_PlaylistManager.getActionPrefix();
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = Audioplayer_1610965202_fb5258a7e4_PlaylistManager.ERROR_ACTION;
    private Playlist original;

    @Before
    public void setUp() {
        listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        Playlist.Expander expander = new Playlist.Expander("book-1", "The book");
        expander.source = "shelf";
        expander.options = "shuffle=no";
        expander.metadata = "author=Anon";
        expander.extras = "cover=none";
        // Expanding empty arrays with null for the other arguments gives a playlist that carries
        // the Expander's fields and has no tracks. It becomes the last playlist that SAVE and
        // EXPAND work on.
        original = expander.expand(new String[0], null, null, null).build();
        Audioplayer_1610965202_fb5258a7e4_PlaylistManager.setLastPlaylist(original);
    }

    /**
     * Builds an explicit intent to the service, with the action under the prefix and the filename
     * extra; callers add any further extras.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class)
            .putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandIntent() {
        // The four arrays give each track's file, title, description and type. The asserts below
        // expect two tracks, the second being chapter_02.mp3, Chapter 2, The second chapter and
        // audio.
        return intent("EXPAND", "book.playlist")
            .putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Starts the service, waits for the named broadcast and returns the status it reports: the
     * status extra when present, otherwise what readStatus finds in preferences.
     */
    private PlaylistStatus run(Intent intent, String broadcast) {
        start(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class, intent);
        Intent result = await(broadcast);
        String status = result.getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_STATUS);
        return status != null ? PlaylistStatus.valueOf(status) : Audioplayer_1610965202_fb5258a7e4_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        // With EXTRA_SAVE_AFTER_EXPANDING, one start both expands and saves. EXPANDED carries the
        // playlist id, SAVED carries the filename, and the stored status ends at SAVED. The
        // expanded playlist keeps the Expander's four fields and also becomes AudioService's
        // current playlist.
        Intent intent = expandIntent().putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        start(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class, intent);

        assertEquals("book-1", await(EXPANDED).getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("book.playlist", await(SAVED).getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_FILENAME));
        Playlist expanded = Audioplayer_1610965202_fb5258a7e4_PlaylistManager.getLastPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertEquals("chapter_02.mp3", expanded.tracks.get(1).file);
        assertEquals("Chapter 2", expanded.tracks.get(1).title);
        assertEquals("The second chapter", expanded.tracks.get(1).description);
        assertEquals("audio", expanded.tracks.get(1).type);
        assertEquals("shelf author=Anon shuffle=no cover=none",
            expanded.source + " " + expanded.metadata + " " + expanded.options + " " + expanded.extras);
        assertEquals("book-1", AudioService.currentPlaylist.id);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1610965202_fb5258a7e4_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("book.playlist").isFile());
    }

    @Test
    public void loadReadsBackWhatWasSaved() {
        // The test expands, saves the result under a new name, and then clears the last playlist,
        // so the LOAD must read the file rather than reuse the copy in memory.
        run(expandIntent(), EXPANDED);
        Playlist expanded = Audioplayer_1610965202_fb5258a7e4_PlaylistManager.getLastPlaylist();
        run(intent("SAVE", "load.playlist"), SAVED);
        Audioplayer_1610965202_fb5258a7e4_PlaylistManager.setLastPlaylist(null);

        start(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class, intent("LOAD", "load.playlist"));

        assertEquals("book-1", await(LOADED).getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audioplayer_1610965202_fb5258a7e4_PlaylistManager.getLastPlaylist();
        // The loaded playlist is the same object in both places, the status is FRESH, and the
        // service no longer reports loading or expanding.
        assertSame(loaded, AudioService.currentPlaylist);
        assertEquals("The book", loaded.name);
        assertEquals(expanded.tracks.get(0).title, loaded.tracks.get(0).title);
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1610965202_fb5258a7e4_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadFailuresAreReportedWithTheirStatus() throws IOException, InterruptedException {
        // A saved file is loaded 5 ms later with a maximum age of 1 ms, so it is too old and the
        // load reports STALE. The broadcasts are cleared between runs so the earlier NOT_LOADED
        // cannot answer the next await.
        run(intent("SAVE", "old.playlist"), SAVED);
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, run(intent("LOAD", "old.playlist")
            .putExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L), NOT_LOADED));
        broadcasts.clear();
        // A name never saved gives NOT_FOUND. A file holding only an opening bracket is found but
        // cannot be parsed, so it gives ERROR_LOADING. An empty filename also gives ERROR_LOADING,
        // but through the error broadcast instead of NOT_LOADED.
        assertEquals(PlaylistStatus.NOT_FOUND, run(intent("LOAD", "absent.playlist"), NOT_LOADED));
        broadcasts.clear();
        try (FileOutputStream out = app.openFileOutput("broken.playlist", 0)) {
            out.write("[".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "broken.playlist"), NOT_LOADED));
        assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD", ""), ERROR));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAFilename() {
        // SAVE fails with ERROR_SAVING both for an empty filename and when there is no last
        // playlist. EXPAND with no last playlist fails with ERROR_EXPANDING, and its error
        // broadcast carries no playlist id.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE", ""), ERROR));
        broadcasts.clear();
        Audioplayer_1610965202_fb5258a7e4_PlaylistManager.setLastPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE", "none.playlist"), ERROR));
        broadcasts.clear();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expandIntent(), ERROR));
        assertNull(find(ERROR).getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        run(intent("SAVE", "cancel.playlist"), SAVED);
        broadcasts.clear();
        // The service is built but not started, so the test calls onStartCommand and
        // onHandleIntent itself on a single instance. After the CANCEL, the LOAD ends as
        // CANCELLED_LOADING and then the EXPAND ends as CANCELLED_EXPANDING, so the cancel still
        // holds for the second request. The cancelled EXPAND's error broadcast still names the
        // playlist.
        Audioplayer_1610965202_fb5258a7e4_PlaylistManager service =
            Robolectric.buildService(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);

        service.onHandleIntent(intent("LOAD", "cancel.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.valueOf(await(ERROR)
            .getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_STATUS)));
        broadcasts.clear();
        service.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistStatus.valueOf(await(ERROR)
            .getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_STATUS)));
        assertEquals("book-1", find(ERROR).getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // With nothing stored, the status reads UNKNOWN. SAVING is then written by name under the
        // status key, with commit so it is stored before the reads. That makes isSavingOrExpanding
        // true, and isLoadingOrExpanding and isExpanding false.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1610965202_fb5258a7e4_PlaylistManager.readStatus(app));
        app.getSharedPreferences(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.STORAGE_FILENAME, 0).edit()
            .putString(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.STATUS_STORAGE_KEY, "SAVING").commit();
        assertTrue(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.isExpanding(app));
    }
}
