/*
 * Writes an in-memory audio cache to its app-private file while running as a foreground service,
 * handling one intent at a time on the worker thread. The file name is both the registry key and
 * the file written, and the outcome goes out as a local broadcast with that name attached.
 */
package com.zenrobex.audiolibros;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService that writes the cache registered under FILENAME
 * (AudioCacheService.getCache) to the app-private file of that name, then broadcasts SAVED, or
 * CANCELLED when stopped first, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zenrobex.audiolibros.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.zenrobex.audiolibros.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services started in the foreground to write a cache, on the channel
     * that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
        // The id is fixed, so AudioCacheUpdater, which calls this too, posts the same
        // notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the service is in the foreground before its first intent is handled.
        startForeground(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Removes the notification as well as leaving the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no cache is registered under the name or when the save throws.
        String what = "ERROR";
        // Checked before writing, so once the service is stopped nothing is written.
        if (cancelled) {
            what = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                what = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(BROADCAST_PREFIX + what);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }
}
