/*
 * Loads a saved audio cache into memory on the IntentService worker thread, one intent at a time,
 * and reports the outcome as a local broadcast whose action is BROADCAST_PREFIX plus the outcome
 * word. onDestroy runs on the main thread and raises the cancelled flag, which the worker checks
 * once the file has been read.
 */
package com.zenrobex.audiolibros;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app-private cache file FILENAME, registers the map with
 * AudioCacheService.putCache under that name and broadcasts LOADED; otherwise FILE_NOT_FOUND,
 * CANCELLED or ERROR. MERGE_AND_DELETE is echoed as it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.zenrobex.audiolibros.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.zenrobex.audiolibros.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String what;
        try {
            final AudioCacheMap cache =
                AudioCacheMap.load(this, filename, AudioCacheService.getDefaultSize());
            // Checked only after the whole file is read, so a cancelled load still reads the file
            // but never registers it.
            if (cancelled) {
                what = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cache);
                what = "LOADED";
            }
        } catch (FileNotFoundException e) {
            what = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            what = "ERROR";
        }
        final Intent result = new Intent(BROADCAST_PREFIX + what);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(result);
    }
}
