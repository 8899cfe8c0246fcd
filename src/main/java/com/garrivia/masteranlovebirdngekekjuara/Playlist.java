package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, name and tracks, and the settings that the playlist managers carry over when
 * they expand it.
 */
public class Playlist {
    public String id, name;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    public int currentIndex;
    public boolean repeat, shuffle;
    public long position;
    public String artist, album, genre, year;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Stores a playlist as org.json text in the app's files, together with the time it was written.
     * The managers work with a store on their worker thread while the main thread may set its state
     * to CANCELLED, so a cancel is never overwritten by a later state.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreState { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistStore, PlaylistStoreState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, PlaylistStoreState.class, "state");

        private static final Charset UTF_8 = Charset.forName("UTF-8");

        public volatile PlaylistStoreState state = PlaylistStoreState.IDLE;
        /** When the playlist was written (System.currentTimeMillis), set by open and write. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the stored playlist and its timestamp. A store cancelled before or during the read
         * returns with the state left CANCELLED. Throws FileNotFoundException when the file is
         * absent, and IOException when it cannot be read or holds no stored playlist.
         */
        public void open(Context context, String filename) throws IOException {
            if (!begin(PlaylistStoreState.READING))
                return;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == PlaylistStoreState.CANCELLED)
                        return;
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                STATE.compareAndSet(this, PlaylistStoreState.READING, PlaylistStoreState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: openFileInput refuses a name with a path separator.
                STATE.compareAndSet(this, PlaylistStoreState.READING, PlaylistStoreState.FAILED);
                throw new IOException("No stored playlist in " + filename, e);
            }
            STATE.compareAndSet(this, PlaylistStoreState.READING, PlaylistStoreState.READ);
        }

        /** The playlist that open read, or the one this store was made with. */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time, replacing the file. A store that is cancelled
         * before the file is opened writes nothing and throws InterruptedIOException.
         */
        public void write(Context context, String filename) throws IOException {
            if (!begin(PlaylistStoreState.WRITING))
                throw new InterruptedIOException("Cancelled before writing " + filename);
            long now = System.currentTimeMillis();
            try {
                if (playlist == null)
                    throw new IOException("No playlist to write to " + filename);
                byte[] bytes = toJson(playlist, now).toString().getBytes(UTF_8);
                if (state == PlaylistStoreState.CANCELLED)
                    throw new InterruptedIOException("Cancelled before writing " + filename);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                STATE.compareAndSet(this, PlaylistStoreState.WRITING, PlaylistStoreState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, PlaylistStoreState.WRITING, PlaylistStoreState.FAILED);
                throw new IOException("Cannot write the playlist to " + filename, e);
            }
            timestamp = now;
            STATE.compareAndSet(this, PlaylistStoreState.WRITING, PlaylistStoreState.WRITTEN);
        }

        public boolean isReading() {
            return state == PlaylistStoreState.READING;
        }

        public boolean isWriting() {
            return state == PlaylistStoreState.WRITING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        /** Moves to the given state unless the store was cancelled. */
        private boolean begin(PlaylistStoreState next) {
            while (true) {
                PlaylistStoreState current = state;
                if (current == PlaylistStoreState.CANCELLED)
                    return false;
                if (STATE.compareAndSet(this, current, next))
                    return true;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem track : playlist.tracks)
                tracks.put(new JSONObject()
                        .put("title", track.title)
                        .put("path", track.path)
                        .put("description", track.description)
                        .put("type", track.type));
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("tracks", tracks)
                    .put("currentIndex", playlist.currentIndex)
                    .put("repeat", playlist.repeat)
                    .put("shuffle", playlist.shuffle)
                    .put("position", playlist.position)
                    .put("artist", playlist.artist)
                    .put("album", playlist.album)
                    .put("genre", playlist.genre)
                    .put("year", playlist.year);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(string(json, "id"), string(json, "name"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(string(track, "title"),
                        string(track, "path"), string(track, "description"), string(track, "type")));
            }
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.repeat = json.getBoolean("repeat");
            playlist.shuffle = json.getBoolean("shuffle");
            playlist.position = json.getLong("position");
            playlist.artist = string(json, "artist");
            playlist.album = string(json, "album");
            playlist.genre = string(json, "genre");
            playlist.year = string(json, "year");
            return playlist;
        }

        /** A null string is stored as an absent key. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds the expanded playlist: the carried settings, then one track per entry of the string
     * arrays given to addTracks. Cancel may be called from another thread.
     */
    public static class PlaylistExpander {
        public String id, name;
        public int currentIndex;
        public boolean repeat, shuffle;
        public long position;
        public String artist, album, genre, year;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry: the file is its path. When the arrays differ in length, only the
         * entries that all four hold make tracks; a null array adds none.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            if (files != null && titles != null && descriptions != null && types != null) {
                int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
                for (int i = 0; i < count && !cancelled; i++)
                    tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** The new playlist, or null when the expander was cancelled or no track was added. */
        public Playlist build() {
            started = true;
            try {
                if (cancelled || tracks.isEmpty())
                    return null;
                Playlist playlist = new Playlist(id, name);
                playlist.tracks.addAll(tracks);
                playlist.currentIndex = currentIndex;
                playlist.repeat = repeat;
                playlist.shuffle = shuffle;
                playlist.position = position;
                playlist.artist = artist;
                playlist.album = album;
                playlist.genre = genre;
                playlist.year = year;
                return playlist;
            } finally {
                finished = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }
    }
}
