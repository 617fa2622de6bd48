/*
 * Keeps one in-memory AudioCacheMap as the current cache (cacheMap, registered as
 * currentCacheName) and runs downloads, cache saves and cache loads by starting the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services with intents.
 * Their results come back as local broadcasts to four inner receivers, registered in onCreate and
 * unregistered in onDestroy. The receivers update item status in the map, the set of pending URLs
 * and the foreground-notification count, and they re-broadcast outcomes under the AudioCache
 * actions. The static cacheMaps registry holds maps by file name: startSaving registers a map
 * before starting the saver, and the loader receiver reads it after a load. Saves and loads are
 * ordered through savingFilename, loadingFilename and pendingLoadFilename, and dirty state comes
 * from comparing two timestamps.
 */
package com.zenrobex.audiolibros;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each public final accessor forwards to cacheMap and checks it for null first, because onDestroy
 * sets cacheMap to null while bound clients may still call in; those calls then become no-ops or
 * return empty defaults.
 */
public class AudioCacheService extends Service implements ServiceApi {
    /**
     * Assigned first in onCreate; every broadcast helper and the status listener send through it,
     * so none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static, so all instances of the service and the services it starts through intents share it.
     * It is created lazily by putCache, and it stays null until the first non-empty key is stored,
     * which is why getCache checks it for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;  // Caches keyed by file name
    /**
     * Counts foreground download requests that have not finished; one that starts no download
     * ends at once. When it drops to zero the foreground notification is removed, and after a
     * download the cache is saved if it has changed. It is clamped at zero, so an extra completion
     * event cannot push it below zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file whose save is in progress, or "" when idle (null before onCreate).
     * startSaving refuses a second save of the same name while it is set, and the saver receiver
     * acts only on results whose FILENAME matches it.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is working on, or "" when idle. loadFile ignores a repeat
     * request for this name, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR
     * branches act only when the reported file matches it.
     */
    private String loadingFilename;
    /**
     * URLs with a download under way, added by enqueueDownload and by DOWNLOADING broadcasts.
     * Receivers set it back to null once it becomes empty, so every reader goes through
     * isPendingDownload, which treats null as empty; being a set, a URL added twice is stored
     * once.
     */
    private Set<String> pendingDownloads;
    /**
     * The cache counts as dirty when lastChangeTime is later than lastSavedTime. Both values are
     * wall-clock milliseconds. savingStartTime is when the save in progress was requested.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * Set just before the saver is started; a SAVED result copies it into lastSavedTime instead of
     * using the time the result arrives.
     */
    private long savingStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Key under which cacheMap is registered and saved by default; it is empty until switchCache
     * runs. Each download carries it as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares
     * it with the returned value to tell whether a result belongs to the map now in use.
     */
    String currentCacheName = "";
    /**
     * A load asked for while that same file was being saved; the saver receiver starts it after
     * the save succeeds, is cancelled or fails, and clears it.
     */
    private String pendingLoadFilename = "";

    /**
     * Attached to every map this service adopts (initial, switched-to or merged-in), so a deletion
     * inside any of them becomes a DELETED broadcast on success or an error broadcast with the
     * path on failure.
     */
    private AudioCacheMap.EntryDeleteListener deleteCallback =
            new AudioCacheMap.EntryDeleteListener() {
                @Override
                public void onEntryDeleted(String urlString, String path,
                                      boolean deleted) {
                    // The flag is the map's own report of whether the file was removed; this
                    // callback only chooses which broadcast to send.
                    if (deleted) {
                        broadcastDeleted(urlString, path);
                    } else {
                        broadcastErrorFor(urlString,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built when the service object is constructed, before onCreate; onCreate keeps it unless it
     * is null or AudioCacheMap.EMPTY, and only then attaches statusListener.
     */
    AudioCacheMap cacheMap =
            new AudioCacheMap(getDefaultSize(), deleteCallback);

    /**
     * Optional outside listener; when set it is told of each status change after the local
     * STATUS_CHANGE broadcast has been sent.
     */
    private ServiceApi.StatusListener listener;
    /**
     * Every status change in the current map stamps lastChangeTime, which makes hasUnsavedChanges
     * true until a save requested after this moment is confirmed; the change is then broadcast
     * with the status enum's name and the URL.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenrobex.audiolibros.extra.STATUS", status.name());
            intent.putExtra("com.zenrobex.audiolibros.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Size argument passed to each AudioCacheMap this service constructs: the field initializer,
     * onCreate and switchCache.
     */
    static int getDefaultSize() {
        return 1024;
    }

    /**
     * Each call counts as one more active download. The matching decrement happens in the
     * receivers when a pending download finishes, is cancelled or fails, and in enqueueDownload()
     * when no download is started.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;

        // The same notification id is used on every call, so repeated calls replace one foreground
        // notification rather than stacking new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored; a null cache removes the key instead of storing it. The
     * registry is never cleared here, so a stored map stays reachable after the service that
     * stored it is destroyed.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Writes the boolean "notfound_" plus the key into preferences named after this class; apply()
     * commits asynchronously. Null or empty keys write nothing. It runs after a merge-and-delete
     * load consumes a file and when such a load finds no file.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map in cacheMaps under the same name the intent carries, then records
     * savingFilename and savingStartTime before the saver is started, so the saver receiver can
     * match the result and date the save. Empty names, a null map or a name already being saved
     * start nothing.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCache(filename, cache);

            intent.putExtra("com.zenrobex.audiolibros.extra.FILENAME", filename);

            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();

            // ContextCompat picks startForegroundService on API 26 and later and startService on
            // older releases.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Saves under currentCacheName; while that name is empty startSaving does nothing, so the
     * changes stay dirty until a name is set.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentCacheName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrobex.audiolibros.extra.FROM_URI", url);
        intent.putExtra("com.zenrobex.audiolibros.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, with lastChangeTime 1000 and lastSavedTime 900 the cache is dirty. After a save
     * requested at 1200 is confirmed, it is clean until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Created once and reused; each caller changes only the content text, or the text and
     * progress, before build(). A progress bar set by a PROGRESS broadcast therefore stays on the
     * notification that enqueueDownload builds next, since that call resets only the text. The
     * channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Keeps the part after the last forward slash, and looks for a backslash only when no forward
     * slash exists. For example "/a/b/c.mp3" gives "c.mp3", "d:\x\y.mp3" gives "y.mp3", "dir/"
     * gives "" and null gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }

        int lastSlash = path.lastIndexOf('/');

        if (lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }

        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }

        return path;
    }

    /**
     * Creates the set on first use; this does not change activeDownloads, which only
     * startForegroundNotification raises.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads =
                    new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file other than the current one; the KEY extra holds the download URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenrobex.audiolibros.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.zenrobex.audiolibros.extra.KEY");

                if (fromUrl != null && fromUrl.length() > 0) {
                    String path = intent.getStringExtra("com.zenrobex.audiolibros.extra.PATH");

                    // Autoplay fires before the pending check, so it runs whether or not this
                    // service is still counting the URL.
                    if (intent.getBooleanExtra("com.zenrobex.audiolibros.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.zenrobex.audiolibros.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException cex) {
                                // Ignore
                            }
                        }
                    }

                    // Only URLs still pending lower the count. If the current map held the URL,
                    // FileDownloaderReceiver already removed it and lowered the count, so this
                    // result only broadcasts; if not, the URL is still pending and is released
                    // here, so each download lowers the count once.
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, path);

                        --activeDownloads;

                        // When the last counted download ends, any unsaved changes are saved
                        // before the foreground notification is removed; stopForeground(true) also
                        // removes the notification from the shade.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, path);
                    }
                }
            } else if ("com.zenrobex.audiolibros.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.KEY");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenrobex.audiolibros.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl =
                        intent.getStringExtra("com.zenrobex.audiolibros.extra.KEY");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal load replaces or fills the current map; a MERGE_AND_DELETE
     * load folds another cache file into the current cache and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zenrobex.audiolibros.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file
                        boolean deleted = false;

                        // A merge load of the current name is skipped, because the steps below
                        // would delete the current cache's own file and drop its registry entry.
                        if (filename != null &&
                            filename.length() > 0 &&
                            !filename.equals(currentCacheName)
                        ) {
                            AudioCacheMap fromCache = getCache(filename);

                            if (fromCache != null) {
                                // The adopted map reports status changes and deletions through
                                // this service, so dirty tracking and broadcasts keep working
                                // after it replaces cacheMap.
                                fromCache.deleteListener = deleteCallback;
                                fromCache.statusListener = statusListener;

                                // fromCache.merge receives the map in use, and fromCache then
                                // becomes cacheMap and is registered under currentCacheName, so
                                // the merged result is saved under the current name, not the
                                // merged file's name.
                                if (fromCache != cacheMap && cacheMap != null) {
                                    fromCache.merge(cacheMap);
                                }

                                cacheMap = fromCache;

                                putCache(currentCacheName, cacheMap);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory; deletion runs through FileDeleter and
                                // its result is not used.
                                File cacheFile = getFileStreamPath(filename);
                                String filePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.DeleteResultListener() {
                                            @Override
                                            public void onDeleteResult(boolean deleted) {
                                                // Ignore
                                            }
                                        }
                                    );

                                    deleter.execute(filePath);
                                }

                                // The file is marked not found and its registry entry is dropped,
                                // so getCache no longer returns the merged map under the old name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamping the change time makes the merged map dirty, so the next
                            // saveIfChanged or ONLY_IF_CHANGED save writes it under
                            // currentCacheName.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheName)) {
                        switchCache(filename, /* merge old */ true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so a loadFile call for the same name made during
                        // switchCache above is ignored rather than starting a second load.
                        loadingFilename = "";
                    }
                }
            } else if ("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                // Only the load in progress is reported as cancelled; stray results for other
                // names are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                // loadFile here never sets MERGE_AND_DELETE, so merge loads never occupy
                // loadingFilename; for them only the not-found marker is written and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.zenrobex.audiolibros.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                // Errors from merge loads are dropped; only a failure of the load in progress is
                // broadcast, as a generic error.
                if (!intent.getBooleanExtra("com.zenrobex.audiolibros.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results; each of the three outcomes clears savingFilename and then starts any
     * load that was deferred because its file was being saved.
     */
    public class AudioCacheSaverReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenrobex.audiolibros.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                // For example, a save requested at 1200, a change at 1250 and SAVED arriving at
                // 1300 give lastSavedTime 1200 and lastChangeTime 1250, so the cache is still
                // dirty.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save counts from when it was requested, so changes made while saving,
                    // with their later timestamp, still count as unsaved.
                    lastSavedTime = savingStartTime;

                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.zenrobex.audiolibros.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(cacheIntent);

                    // Must be cleared before loadFile runs, because loadFile defers any load whose
                    // name equals savingFilename and would otherwise queue the pending load again.
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);

                        // Also cleared here in case loadFile ignored the request because the same
                        // file was already loading.
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.zenrobex.audiolibros.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);

                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.zenrobex.audiolibros.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);

                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentCacheName, or, for a different cache file, when the
     * current map already has an entry for the URL.
     */
    public class FileDownloaderReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String downloadCacheName =
                intent.getStringExtra("com.zenrobex.audiolibros.extra.AUDIO_CACHE_FILENAME");

            boolean fromCurrent = downloadCacheName != null &&
                downloadCacheName.equals(currentCacheName);

            // Recording the URL as pending here also tracks downloads this service did not start
            // itself; adding an already pending URL changes nothing.
            if ("com.zenrobex.audiolibros.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 &&
                    (
                        fromCurrent ||
                        cacheMap.contains(fromUrl)
                    )
                ) {
                    String filepath =
                        intent.getStringExtra("com.zenrobex.audiolibros.extra.TO_PATH");

                    cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);

                    addPendingDownload(fromUrl);

                    Intent retIntent = new Intent();
                    retIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.DOWNLOADING");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    retIntent.putExtra("com.zenrobex.audiolibros.extra.FROM_URI", fromUrl);
                    retIntent.putExtra("com.zenrobex.audiolibros.extra.TO_PATH", filepath);
                    broadcastManager.sendBroadcast(retIntent);
                }
            }

            // The item is flagged as downloaded before its status changes, so the STATUS_CHANGE
            // broadcast fired by setStatus already sees the flag.
            if ("com.zenrobex.audiolibros.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (
                        fromCurrent ||
                        cacheMap.contains(fromUrl)
                    ) {
                        String filepath =
                            intent.getStringExtra("com.zenrobex.audiolibros.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.zenrobex.audiolibros.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.zenrobex.audiolibros.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException cex) {
                                    // Ignore
                                }
                            }
                        }

                        // Computed before the URL is removed from the pending set below; checking
                        // afterwards would always be false and the count would never drop for
                        // downloads from another cache file.
                        boolean pending = fromCurrent || isPendingDownload(fromUrl);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, filepath);

                        if (pending) {
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!fromCurrent) {
                        // If any of cache name, URL or path is empty, the updater is not started
                        // and the other cache file is not updated.
                        String path =
                            intent.getStringExtra("com.zenrobex.audiolibros.extra.TO_PATH");

                        if (downloadCacheName != null && !downloadCacheName.isEmpty() &&
                            fromUrl != null && !fromUrl.isEmpty() &&
                            path != null && !path.isEmpty()
                        ) {
                            Intent updateIntent =
                                new Intent("com.zenrobex.audiolibros.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The downloader's extras, including any AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first; the three explicit extras are
                                // put afterwards so they replace any same-named keys.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.zenrobex.audiolibros.extra.AUDIO_CACHE_FILENAME", downloadCacheName);
                            updateIntent.putExtra("com.zenrobex.audiolibros.extra.KEY", fromUrl);
                            updateIntent.putExtra("com.zenrobex.audiolibros.extra.PATH", path);

                            // The updater's outcome returns through AudioCacheUpdaterReceiver,
                            // which releases the URL if it is still pending.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.zenrobex.audiolibros.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (
                        fromCurrent ||
                        cacheMap.contains(fromUrl)
                    ) {
                        // Both counts default to 0 when absent and are cast to int for
                        // setProgress, so values above 2,147,483,647 bytes do not keep their
                        // value.
                        long progressBytes = intent.getLongExtra("com.zenrobex.audiolibros.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.zenrobex.audiolibros.extra.TOTAL_BYTES", 0);
                        String path =
                            intent.getStringExtra("com.zenrobex.audiolibros.extra.TO_PATH");

                        String filename = "";

                        if (path != null) {
                            filename = baseName(path);
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress(
                                (int)totalBytes,
                                (int)progressBytes,
                                false
                            )
                            .build();

                        // Posting under the foreground notification's id updates that notification
                        // in place with the file name and progress.
                        notificationManager.notify(R.id.audio_download_notification,
                            notification);
                    }
                }
            } else if ("com.zenrobex.audiolibros.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (
                        fromCurrent ||
                        cacheMap.contains(fromUrl)
                    ) {
                        // The status is set even when the URL is not counted, but only counted
                        // downloads release a slot below.
                        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);

                        if (fromCurrent || isPendingDownload(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zenrobex.audiolibros.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl =
                    intent.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (
                        fromCurrent ||
                        cacheMap.contains(fromUrl)
                    ) {
                        // The ERROR status is stored for the URL before any error broadcast goes
                        // out.
                        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);

                        // The downloader's error message, when present, is sent as the FILE extra.
                        // Otherwise a generic error is broadcast.
                        String errorMessage =
                            intent.getStringExtra("com.zenrobex.audiolibros.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errIntent = new Intent();
                            errIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.zenrobex.audiolibros.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errIntent);
                        } else {
                            broadcastError();
                        }

                        // The count is released the same way as for a cancellation, so a failed
                        // download cannot hold the foreground notification.
                        if (fromCurrent || isPendingDownload(fromUrl)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under any name given, which need not be currentCacheName; the same
     * rules as startSaving apply.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Like the other setters below, this does nothing once onDestroy has cleared cacheMap.
     */
    public final void setItemSize(String url, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(url, size);
        }
    }

    public final void setItemStatusWithIndex(String url, int index,
                                             CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(url, index, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.DOWNLOADED");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        retIntent.putExtra("com.zenrobex.audiolibros.extra.FROM_URI", fromUri);
        retIntent.putExtra("com.zenrobex.audiolibros.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(retIntent);
    }

    /**
     * With no map registered under the key, a new empty map is registered at once and a load is
     * requested, and the loaded data arrives later through LOADED. Otherwise the registered map is
     * adopted, given this service's listeners and optionally passed the old map to merge.
     * currentCacheName is set last, and the loader's reply, which arrives as a later broadcast, is
     * matched against it.
     */
    final void switchCache(String key, boolean mergeOldWithNew) {
        AudioCacheMap cache = getCache(key);

        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultSize(), deleteCallback);
            cacheMap.statusListener = statusListener;

            putCache(key, cacheMap);

            loadFile(key);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusListener;

            if (mergeOldWithNew) {
                if (cacheMap != null && cache != cacheMap) {
                    cache.merge(cacheMap);
                }
            }

            cacheMap = cache;
        }

        currentCacheName = key;
    }

    /**
     * Returns true when the file is already pending, already cached on disk, or queued. It returns
     * false when there is no cache, the URL is empty, or there is no connection. The foreground
     * notification is started before these checks, so every call after the pending test raises the
     * active count, and lowers it again when it starts no download.
     */
    public final boolean enqueueDownload(String fromUri, boolean force,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // Returning before the notification is started keeps a repeat request for a pending URL
        // from raising the count.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        startForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // force only skips this cache-hit shortcut; if the map lists the item but its file is
            // gone, the code falls through and downloads again.
            if (!force && cacheMap.isCached(fromUri)) {
                String filepath = cacheMap.getFilePath(fromUri);
                File file = new File(filepath);

                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(fromUri, filepath);

                    // No download starts, so the slot taken above is given back; saving is not
                    // triggered here, unlike when a real download ends.
                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }

                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // The directory is created before the path is built and stored, and the intent
                // then reads the stored path back through getFilePath.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();

                String path = cacheMap.createFilePath(fromUri);

                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zenrobex.audiolibros.extra.FROM_URI", fromUri);
                intent.putExtra("com.zenrobex.audiolibros.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.zenrobex.audiolibros.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenrobex.audiolibros.extra.AUTOPLAY", autoplay);
                // The downloader returns this name in its broadcasts, and FileDownloaderReceiver
                // compares it with currentCacheName to decide whether the result belongs to the
                // map in use.
                intent.putExtra("com.zenrobex.audiolibros.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.zenrobex.audiolibros.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.zenrobex.audiolibros.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // OVERWRITE is always false here, whatever force was.
                intent.putExtra("com.zenrobex.audiolibros.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");

                intent.putStringArrayListExtra("com.zenrobex.audiolibros.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable);

                startService(intent);

                // Marked pending after the service is started; the DOWNLOADING broadcast adds it
                // again, which the set ignores.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // Reached when there is no map, the URL is null or empty, or there is no connection; the
        // slot is released and false is returned.
        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }

        return false;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * A load of the file already being loaded is ignored, and one of the file being saved waits
     * for the save to end. A load that starts clears a matching deferred request.
     */
    final void loadFile(String filename) {
        // Before onCreate savingFilename is null, and equals on it returns false, so the request
        // goes on to the normal branch.
        if (filename != null && filename.equals(savingFilename)) {
            pendingLoadFilename = filename;
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.zenrobex.audiolibros.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            // Starting the load settles a request that had been deferred for the same file.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String fromUrl, String path) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.DELETED");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        retIntent.putExtra("com.zenrobex.audiolibros.extra.FROM_URI", fromUrl);
        retIntent.putExtra("com.zenrobex.audiolibros.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(retIntent);
    }

    /**
     * Pinning is stored through the map's downloaded flag, the same flag DOWNLOADED sets and
     * delete clears.
     */
    public final void setItemPinned(String url, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, pinned);
        }
    }

    /**
     * An empty FILE extra marks a generic error; listeners get the same action as the per-file
     * errors, which carry the URL or message in FILE.
     */
    final void broadcastError() {
        Intent errIntent = new Intent();
        errIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.zenrobex.audiolibros.extra.FILE", "");
        broadcastManager.sendBroadcast(errIntent);
    }

    final void broadcastErrorFor(String fileId, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenrobex.audiolibros.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenrobex.audiolibros.extra.FILE", fileId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe on both the set and the URL, so callers never need to check whether the set
     * exists.
     */
    final boolean isPendingDownload(String url) {
        return pendingDownloads != null &&
            url != null &&
            pendingDownloads.contains(url);
    }

    /**
     * A plain request: no forced re-download, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false ,null);
    }

    /**
     * Returns false while offline, for an empty URL or when the URL is not cached, even though the
     * file is local. True means deletion was started or flags were reset, not that the file is
     * gone; the asynchronous result comes back as a DELETED or error broadcast. A missing file
     * only has its flags reset, with no broadcast.
     */
    public final boolean delete(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
            ConnectivityChecker.isConnected() && cacheMap.isCached(fromUri)
        ) {
            String filename = cacheMap.getFilePath(fromUri);

            if (filename != null && filename.length() > 0) {
                File file = new File(filename);

                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(
                        new FileDeleter.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setDownloaded(fromUri,
                                        false);
                                    cacheMap.setStatus(fromUri,
                                        CacheItem.CacheStatus.READY);

                                    broadcastDeleted(fromUri, filename);
                                } else {
                                    broadcastErrorFor(fromUri,
                                            getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        }
                    );

                    deleter.execute(filename);
                } else {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String url) {
        return  cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    /**
     * Reports whether the map has an entry for the URL, using contains, not the downloaded flag
     * that DOWNLOADED sets.
     */
    public final boolean isDownloaded(String url) {
        return cacheMap != null ? cacheMap.contains(url) : false;
    }

    public final boolean isCached(String url) {
        return cacheMap != null ? cacheMap.isCached(url) : false;
    }

    public final String getFilePath(String url) {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    public final String getItemName(String url) {
        return cacheMap != null ? cacheMap.getName(url) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new LocalBinder<>(this);
    }

    final void broadcastLoaded(String filename) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.LOADED");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        retIntent.putExtra("com.zenrobex.audiolibros.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(retIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.zenrobex.audiolibros.AudioCache.broadcast.CANCELLED");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        retIntent.putExtra("com.zenrobex.audiolibros.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(retIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel audioCacheServiceChannel = null;

        // Notification channels exist only from API 26; the "audio_cache" id must match the id
        // used in getNotificationBuilder. Low importance means no sound, and secret visibility
        // hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioCacheServiceChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            audioCacheServiceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheServiceChannel.setShowBadge(false);
            audioCacheServiceChannel.enableLights(false);
            audioCacheServiceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioCacheServiceChannel);
        }

        // The map built by the field initializer is normally kept; it is replaced only when it is
        // null or the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultSize(),
                deleteCallback);
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, so a second onCreate on the same
        // object cannot register it twice; onDestroy clears the fields again.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zenrobex.audiolibros.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenrobex.audiolibros.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenrobex.audiolibros.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenrobex.audiolibros.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenrobex.audiolibros.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zenrobex.audiolibros.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenrobex.audiolibros.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenrobex.audiolibros.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Starts the save and load state from "" rather than null when the receivers are
                // registered.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenrobex.audiolibros.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.zenrobex.audiolibros.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenrobex.audiolibros.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenrobex.audiolibros.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result can touch state that is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above, so this final save is not blocked by one still running
        // for the same name; startSaving also registers the map in cacheMaps before cacheMap is
        // dropped.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that is still registered from calling back into
            // this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // The START action only brings the service up; unknown actions are ignored.
        if (!action.equals("com.zenrobex.audiolibros.AudioCache.action.START")) {
            if (action.equals("com.zenrobex.audiolibros.AudioCache.action.SAVE_CACHE")) {
                String key = intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                // An empty key falls back to currentCacheName; if that is also empty the key stays
                // empty and startSaving ignores it.
                if ((key == null || key.length() == 0) &&
                    currentCacheName != null &&
                    currentCacheName.length() > 0) {
                    key = currentCacheName;
                }

                boolean onlyIfChanged =
                    intent.getBooleanExtra("com.zenrobex.audiolibros.extra.ONLY_IF_CHANGED", false);

                // With ONLY_IF_CHANGED the save runs only when the cache is dirty; without it the
                // save always runs.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(key);
                }
            } else if (action.equals("com.zenrobex.audiolibros.AudioCache.action.LOAD_CACHE")) {
                String key = intent.getStringExtra("com.zenrobex.audiolibros.extra.FILENAME");

                if (key == null || key.length() == 0) {
                    if (currentCacheName != null && currentCacheName.length() > 0) {
                        key = currentCacheName;
                    }
                }

                loadFile(key);
            } else if (action.equals("com.zenrobex.audiolibros.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.zenrobex.audiolibros.AudioCache.action.DOWNLOAD")) {
                String fromUrl = intent.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI");

                boolean overwrite =
                        intent.getBooleanExtra("com.zenrobex.audiolibros.extra.OVERWRITE", false);

                boolean autoplay =
                        intent.getBooleanExtra("com.zenrobex.audiolibros.extra.AUTOPLAY", false);

                PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.zenrobex.audiolibros.extra.AUTOPLAY_INTENT");

                // OVERWRITE is passed as force, so it only bypasses the cache-hit check in
                // enqueueDownload.
                enqueueDownload(fromUrl, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.zenrobex.audiolibros.AudioCache.action.DELETE")) {
                delete(intent.getStringExtra("com.zenrobex.audiolibros.extra.FROM_URI"));
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
