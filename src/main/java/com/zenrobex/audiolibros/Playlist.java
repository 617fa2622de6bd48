package com.zenrobex.audiolibros;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, the strings that came with it (source, options, metadata, extras) and
 * its tracks. Storage keeps one in an app-private file; Expander builds one from the track arrays
 * of the app's resources.
 */
public class Playlist {
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String source;
    public final String options;
    public final String metadata;
    public final String extras;
    public final List<Track> tracks;

    private Playlist(String id, String name, String source, String options, String metadata,
                     String extras, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.options = options;
        this.metadata = metadata;
        this.extras = extras;
        // Copied and made read-only, so later changes to the source list do not show here.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that storage read. The context is that of the service that loaded it; the
     * playlist keeps nothing of it.
     */
    public Playlist(Storage storage, Context context) {
        this(storage.id, storage.name, storage.source, storage.options, storage.metadata,
             storage.extras, storage.tracks);
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with the time it was saved. A
     * load or save may be cancelled from another thread through state.
     */
    public static final class Storage {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * Set to CANCELLED from another thread to stop a load or save. start and finish change it
         * under the lock.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        String id;
        String name;
        String source;
        String options;
        String metadata;
        String extras;
        final List<Track> tracks = new ArrayList<>();

        public Storage() {
        }

        public Storage(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            source = playlist.source;
            options = playlist.options;
            metadata = playlist.metadata;
            extras = playlist.extras;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Moves to RUNNING unless already cancelled; false when cancelled. */
        private boolean start() {
            // The check and the change happen together under the lock, so a CANCELLED already set
            // is never replaced by RUNNING.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return false;
                }
                state = State.RUNNING;
                return true;
            }
        }

        private void finish(State end) {
            synchronized (this) {
                // CANCELLED is final, so a load or save stopped midway ends CANCELLED, not DONE or
                // FAILED.
                if (state != State.CANCELLED) {
                    state = end;
                }
            }
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled Storage returns without reading or throwing, and its fields stay as they
            // were.
            if (!start()) {
                return;
            }
            final File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                finish(State.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            try {
                final JSONObject object = new JSONObject(AudioCacheMap.readText(file));
                // timestamp, id and tracks are required. If any is absent, the load fails with
                // "Not a playlist".
                timestamp = object.getLong("timestamp");
                id = object.getString("id");
                // A missing key reads back as null. save leaves null fields out, because
                // JSONObject.put with a null value drops the key.
                name = object.optString("name", null);
                source = object.optString("source", null);
                options = object.optString("options", null);
                metadata = object.optString("metadata", null);
                extras = object.optString("extras", null);
                final JSONArray array = object.getJSONArray("tracks");
                // Cleared first, so a Storage reused for a second load does not append to the old
                // tracks.
                tracks.clear();
                // A cancel stops between tracks and leaves a partial list. The fields above are
                // already replaced by then.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
                }
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Not a playlist: " + filename, e);
            }
            finish(State.DONE);
        }

        /** Writes the playlist with the present time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            // The timestamp is set before the write and stays set even if the write fails.
            timestamp = System.currentTimeMillis();
            final JSONObject object = new JSONObject();
            try {
                final JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                        .put("description", track.description).put("type", track.type));
                }
                object.put("timestamp", timestamp).put("id", id).put("name", name)
                    .put("source", source).put("options", options).put("metadata", metadata)
                    .put("extras", extras).put("tracks", array);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // FAILED is set before rethrowing, so a failed write never leaves the state
                // RUNNING.
                finish(State.FAILED);
                throw e;
            }
            finish(State.DONE);
        }
    }

    /**
     * Builds a playlist of one track per file from parallel arrays, keeping the id, name, source,
     * options, metadata and extras it is given. It may be cancelled from another thread.
     */
    public static final class Expander {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        public volatile State state = State.PENDING;
        public String source;
        public String options;
        public String metadata;
        public String extras;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Under the same lock as expand's state changes. A cancel at any time leaves the state
         * CANCELLED, never DONE.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * One track per file; a title, description or type missing at that index is null. Stops
         * early when cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes) {
            // A cancel before expand makes it return at once with the tracks untouched.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return this;
                }
                state = State.RUNNING;
            }
            tracks.clear();
            // The files array sets the count, and shorter or null arrays give null fields. With 3
            // files and 2 titles, the third title is null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i),
                    itemAt(trackTypes, i)));
            }
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            }
            return this;
        }

        private static String itemAt(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * Builds from whatever tracks exist, also after a cancel. Playlist copies the list.
         */
        public Playlist build() {
            return new Playlist(id, name, source, options, metadata, extras, tracks);
        }
    }
}
