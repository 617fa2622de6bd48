/*
 * Declares what a client bound to the audio cache may call, keyed by each item's URL. It covers
 * queries of an item's state, file and name, setters for its status, index, size and pin, and
 * calls that download, queue or delete it; StatusListener receives status changes per URL.
 */
package com.zenrobex.audiolibros;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through its LocalBinder) calls on the audio cache.
 */
public interface ServiceApi {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }

    boolean isCached(String url);

    boolean isDownloaded(String url);

    String getFilePath(String url);

    String getItemName(String url);

    CacheItem getItem(String url);

    String getCacheDirectory();

    void setItemStatus(String url, CacheItem.CacheStatus status);

    /**
     * Sets the status and also records the item's index; AudioCacheTest reads that index back as
     * item.index.
     */
    void setItemStatusWithIndex(String url, int index, CacheItem.CacheStatus status);

    void setItemSize(String url, int size);

    void setItemPinned(String url, boolean pinned);

    boolean download(String fromUri);

    boolean enqueueDownload(String fromUri, boolean force, boolean autoplay,
                            PendingIntent autoplayIntent);

    boolean delete(String fromUri);
}
