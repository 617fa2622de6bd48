package com.zenrobex.audiolibros;

/**
 * One URL's entry in an audio cache: where its file is, whether it is downloaded, its status (and
 * the index of the part that status is about) and its size.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Defaults are "" and READY, so an empty item reads as not downloaded with no file.
     */
    String url = "";
    String path = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    /**
     * The index that status is about. setStatusAt sets it together with status.
     */
    int index;
    int size;

    CacheItem() {
    }

    /**
     * A field-by-field copy, so changes to it do not reach the map's item.
     */
    CacheItem(CacheItem other) {
        url = other.url;
        path = other.path;
        downloaded = other.downloaded;
        status = other.status;
        index = other.index;
        size = other.size;
    }

    /** The entry of a URL that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
