/*
 * Marks one key downloaded in a named cache and saves that cache, as a foreground service on the
 * worker thread. The map used is the one registered in memory when there is one, so the in-memory
 * copy and the file agree after the save. KEY goes into every result, while the path and autoplay
 * extras go only into SAVED.
 */
package com.zenrobex.audiolibros;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground IntentService that records a finished download in a cache file other than the
 * current one: KEY is marked downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the one
 * registered in memory, else the file, else a new one), which is then saved. Broadcasts SAVED,
 * CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.zenrobex.audiolibros.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.zenrobex.audiolibros.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.zenrobex.audiolibros.extra.";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with another action are dropped without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        // Its action is set last, once the outcome is known.
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_PREFIX + "KEY", key);
        String what = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultSize());
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, and the save below creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                }
            }
            // Checked after loading and before any change, so a stopped service leaves the cache
            // as it was.
            if (cancelled) {
                what = "CANCELLED";
            } else {
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                // Last of the three because setStatus notifies the map's status listener, which
                // then sees the path and the downloaded flag already set.
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.save(this, filename);
                what = "SAVED";
                final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
                result.putExtra(EXTRA_PREFIX + "PATH", path);
                result.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                if (autoplayIntent != null) {
                    result.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.setAction(BROADCAST_PREFIX + what);
        broadcastManager.sendBroadcast(result);
    }
}
