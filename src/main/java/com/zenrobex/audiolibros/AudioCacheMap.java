package com.zenrobex.audiolibros;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URL, eldest first. Past maxEntries the eldest entry is
 * dropped and its file deleted. The map is kept in an app-private file as a JSON array of its
 * items. Its methods may be called from the helper services' worker threads, so they lock the map.
 */
public class AudioCacheMap {
    public interface EntryDeleteListener {
        void onEntryDeleted(String urlString, String path, boolean deleted);
    }

    /** A shared map that is never written to; AudioCacheService replaces it with a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read into a local before each call, so another thread may clear it between the check and the
     * call.
     */
    volatile ServiceApi.StatusListener statusListener;
    volatile EntryDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion-ordered, so the eldest entry is the one put earliest. merge removes before it
        // puts to move an entry to the newest end.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put that adds a key, under the caller's lock. With maxEntries
                // 3, the fourth distinct URL drops the first one put.
                if (size() > maxEntries) {
                    deleteFileOf(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /** The eldest entry's file goes off the main thread; deleteListener hears the result. */
    private void deleteFileOf(final CacheItem item) {
        // An empty path means there is no file. The delete runs on another thread, and
        // deleteListener is read when the result arrives, not when the entry is dropped.
        if (item.path.length() > 0 && new File(item.path).exists()) {
            new FileDeleter(new FileDeleter.DeleteResultListener() {
                @Override
                public void onDeleteResult(boolean deleted) {
                    EntryDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onEntryDeleted(item.url, item.path, deleted);
                    }
                }
            }).execute(item.path);
        }
    }

    /** The folder of the device's shared storage that downloads go to. */
    public String getDirectory() {
        // This is on shared external storage, not in app-private files. The folder is not created
        // here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the last segment of the URL's path, with a number
     * added before the extension while a file already stands there.
     */
    public String createFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Characters other than letters, digits, '.', '_' and '-' become '_': "my book.mp3" gives
        // "my_book.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the stem. ".mp3" has no extension, and "a.b.mp3" splits
        // into "a.b" and ".mp3".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // If "ch1.mp3" exists, this tries "ch1-1.mp3", "ch1-2.mp3" and so on. It only checks
        // existence, so two calls made before either file is written get the same path.
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), stem + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Creates the entry on first use, so every setter adds the URL and may drop the eldest entry.
     * Callers hold the lock.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setPath(String url, String path) {
        // A null path is stored as "", so path is never null.
        itemFor(url).path = path != null ? path : "";
    }

    /** The item's file path, "" when there is none. */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    /** The name of the item's file, "" when there is none. */
    public synchronized String getName(String url) {
        return AudioCacheService.baseName(getFilePath(url));
    }

    /** A copy of the item, or an empty one for a URL that is not in the map. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Returns a copy, so callers cannot change the map's item outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** Whether the URL's entry is marked downloaded. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    /**
     * The listener is called after the lock is released.
     */
    public void setStatus(String url, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(url).status = status;
        }
        notifyStatus(url, status);
    }

    public void setStatusAt(String url, int index, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = itemFor(url);
            item.index = index;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    private void notifyStatus(String url, CacheItem.CacheStatus status) {
        ServiceApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setSize(String url, int size) {
        itemFor(url).size = size;
    }

    /** Copies every item of other into this map; where both have a URL, other's item wins. */
    public void merge(AudioCacheMap other) {
        // Items are copied under other's lock and added under this one's. The two locks are never
        // held together.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // Removing first moves the URL to the newest end, because put alone keeps its old
                // place. Each put may also drop the eldest entry.
                items.remove(item.url);
                items.put(item.url, item);
            }
        }
    }

    /** Writes the map to the app-private file filename. */
    public void save(Context context, String filename) throws IOException {
        // The JSON is built under the lock, and the file is written after the lock is released.
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("path", item.path)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("index", item.index)
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the app-private file filename into a new map of maxEntries entries.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or is not such a map
     */
    public static AudioCacheMap load(Context context, String filename, int maxEntries)
            throws IOException {
        File file = context.getFileStreamPath(filename);
        // A missing file throws FileNotFoundException, so callers can tell it from an unreadable
        // one.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        // There is no delete listener here. If the file holds more items than maxEntries, the
        // eldest are dropped while loading and their files are deleted unheard.
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            JSONArray array = new JSONArray(readText(file));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A URL repeated in the file keeps its first place and takes the last values.
                CacheItem item = map.itemFor(object.getString("url"));
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.index = object.getInt("index");
                item.size = object.getInt("size");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf with an unknown status name.
            throw new IOException("Not an audio cache: " + filename, e);
        }
        return map;
    }

    static String readText(File file) throws IOException {
        // The whole file is read into memory and decoded as UTF-8, as save writes it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
