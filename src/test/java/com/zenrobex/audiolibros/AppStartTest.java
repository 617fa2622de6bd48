/*
 * Checks the app's start under Robolectric, end to end. The Application must be a MainApplication,
 * and the audio cache's START intent must resolve in the manifest and give a service with a
 * non-empty cache directory. A playlist load of a file that was never written must end in a
 * PLAYLIST_NOT_LOADED broadcast whose status extra is NOT_FOUND.
 */
package com.zenrobex.audiolibros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: the host creates the Application from the manifest, then
 * starts the audio cache and the playlist service by their intents, as the manifest declares them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends HostSupport {
    @Test
    public void hostCreatesTheAppAndStartsItsServices() {
        assertTrue(app instanceof MainApplication);
        System.out.println("Application created: " + app.getClass().getName());

        Intent cacheIntent = new Intent("com.zenrobex.audiolibros.AudioCache.action.START")
            .setClass(app, AudioCacheService.class);
        // A null from resolveService means the manifest has no service entry matching this intent,
        // so this check fails before the service is built directly.
        assertNotNull(app.getPackageManager().resolveService(cacheIntent, 0));
        AudioCacheService cache = start(AudioCacheService.class, cacheIntent);
        assertTrue(cache.getCacheDirectory().length() > 0);
        System.out.println("Service started: " + cache.getClass().getName());

        // The receiver is registered before the playlist service starts, because HostSupport
        // records only broadcasts that arrive while its receiver is registered.
        listen(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        Intent playlistIntent = Audioplayer_1610965202_fb5258a7e4_PlaylistManager.createLoadIntent(app, "start.playlist");
        assertNotNull(app.getPackageManager().resolveService(playlistIntent, 0));
        start(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class, playlistIntent);
        // start.playlist is never saved in this test, so the load finds no file and reports
        // NOT_FOUND by name.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), await(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(Audioplayer_1610965202_fb5258a7e4_PlaylistManager.EXTRA_STATUS));
        System.out.println("Service started: " + Audioplayer_1610965202_fb5258a7e4_PlaylistManager.class.getName());
    }
}
