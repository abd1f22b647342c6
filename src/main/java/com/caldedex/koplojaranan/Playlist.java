/*
 * Holds a playlist as an immutable value and moves it to and from JSON files in the app's private
 * files directory. PlaylistFile turns a Playlist into JSON, or loads JSON from a file and turns it
 * back through PlaylistBuilder. PlaylistFile and PlaylistBuilder share one lifecycle, PENDING then
 * RUNNING then DONE, FAILED or CANCELLED. Their state is volatile, so another thread can stop the
 * work part way by marking it CANCELLED. A cancelled load or save ends quietly, without an
 * exception, so callers must check isCancelled afterwards.
 */
package com.caldedex.koplojaranan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks.
 */
public class Playlist {

    final String id;
    final String title;
    final String description;
    final String artwork;
    final String author;
    final String genre;
    final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artwork, String author, String genre,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.genre = genre;
        // The list is copied before it is wrapped, so later changes to the caller's list, such as
        // a builder's, do not reach the playlist; the AudioItem objects themselves are shared.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * A playlist file in the app's files directory, as JSON. The state may be set to CANCELLED
     * from another thread, which stops a load or save under way.
     */
    static class PlaylistFile {

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the read and write loops.
         */
        volatile State state = State.PENDING;
        /**
         * The file's last-modified time, set by load.
         */
        long timestamp;
        private JSONObject json;

        PlaylistFile() {
        }

        /**
         * org.json drops a key whose value is null, so a null description is not written, and
         * toPlaylist's optString(..., null) gives null back.
         */
        PlaylistFile(Playlist playlist) {
            json = new JSONObject();
            try {
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("path", item.path);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read as a playlist.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // Read only after the file opened, so a missing file throws before timestamp
                // changes.
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A cancel leaves json as it was and the state CANCELLED, and returns without
                    // an exception.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // finish turns RUNNING into DONE but keeps a CANCELLED that arrived during the
                // parse.
                finish();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                // Unparsable content is reported as an IOException, so callers handle one
                // exception type.
                throw new IOException(e);
            }
        }

        /**
         * Writes a temporary file and renames it, so the file never holds a part of a playlist.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            String partName = filename + ".part";
            File part = context.getFileStreamPath(partName);
            try {
                try (OutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE)) {
                    // Written in 4096-byte slices, checking for a cancel between them: 10000 bytes
                    // go out as 4096, 4096 and 1808.
                    for (int offset = 0; offset < bytes.length && !isCancelled(); offset += 4096) {
                        out.write(bytes, offset, Math.min(4096, bytes.length - offset));
                    }
                }
                // A cancelled save removes the part and leaves any earlier file under filename
                // untouched.
                if (isCancelled()) {
                    part.delete();
                    return;
                }
                if (!part.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Unable to write " + filename);
                }
                finish();
            } catch (IOException e) {
                // The part is removed on every failure, including a failed rename, and the state
                // becomes FAILED.
                part.delete();
                state = State.FAILED;
                throw e;
            }
        }

        Playlist toPlaylist(Context context) {
            // A missing id or title becomes "", the other fields become null, and a missing tracks
            // array gives a playlist with no tracks.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id"), json.optString("title"));
            builder.description = json.optString("description", null);
            builder.artwork = json.optString("artwork", null);
            builder.author = json.optString("author", null);
            builder.genre = json.optString("genre", null);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                builder.tracks.add(new AudioItem(track.optString("title"), track.optString("path"),
                        track.optString("description", null), track.optString("type", null)));
            }
            return builder.build();
        }

        private synchronized void finish() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from arrays of track fields. A cancelled builder stops adding tracks.
     */
    static class PlaylistBuilder {

        private final String id;
        private final String title;
        String description;
        String artwork;
        String author;
        String genre;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Uses PlaylistFile's State values, so both classes share the same lifecycle.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per entry of files; a shorter array gives null for the missing fields.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            start();
            // Example: with three files and a titles array of length 1, the titles are titles[0],
            // null and null. A cancel stops the loop at the next track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        Playlist build() {
            start();
            // Playlist copies the list, so tracks added after build do not appear in this
            // playlist.
            Playlist playlist = new Playlist(id, title, description, artwork, author, genre, tracks);
            // Holds the same lock as cancel, so DONE never overwrites a CANCELLED set at the same
            // moment; the playlist is still returned when cancelled.
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistFile.State.DONE;
                }
            }
            return playlist;
        }

        private synchronized void start() {
            // Only PENDING becomes RUNNING, so a cancelled or finished builder keeps its state.
            if (isPending()) {
                state = PlaylistFile.State.RUNNING;
            }
        }

        synchronized void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        private static String entry(String[] values, int index) {
            // A null array, or one shorter than index + 1, gives null.
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
