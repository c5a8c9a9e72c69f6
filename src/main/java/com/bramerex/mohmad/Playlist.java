/*
 * Holds an immutable playlist and the two ways of producing one. FileHandler reads or writes a
 * playlist as one JSON object in the app's private files, and Expander collects tracks from
 * parallel string arrays before build() freezes them. FileHandler.load parses the JSON and then
 * feeds its fields through an Expander, so both paths end in Expander.build(). Both helpers keep
 * progress in a volatile State that another thread may set to CANCELLED, and FileHandler's advance
 * records no later state once it is cancelled.
 */
package com.bramerex.mohmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, plain values and tracks. FileHandler loads and saves it as a JSON
 * file in the app's private files; Expander builds one from arrays of track fields.
 */
public class Playlist {

    public final String id;
    public final String name;
    public final String metadata;
    public final String options;
    public final String attributes;
    public final String extras;
    public final List<AudioItem> tracks;

    Playlist(String id, String name, String metadata, String options, String attributes,
            String extras, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.metadata = metadata;
        this.options = options;
        this.attributes = attributes;
        this.extras = extras;
        // The unmodifiable view stops callers from changing the tracks through this field, and
        // Expander.build passes a fresh copy, so later adds to that Expander never show up here.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Loads (FileHandler()) or saves (FileHandler(Playlist)) a playlist file. Setting state to
     * CANCELLED from another thread stops a running load.
     */
    public static class FileHandler {

        public enum State {
            STARTED, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * The field is volatile, so a CANCELLED written by another thread is seen by the per-track
         * check in load without taking a lock.
         */
        public volatile State state = State.STARTED;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Moves to the next state unless cancelled; returns false when cancelled.
         */
        private synchronized boolean advance(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Reads the app's private file of that name; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            // A handler that is already cancelled returns at once, without opening the file and
            // without throwing.
            if (!advance(State.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Copies the whole file into memory 8 KB at a time; read returns -1 at the end
                    // of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        data.write(buffer, 0, n);
                    }
                } finally {
                    // Closing in finally releases the file even when a read throws partway.
                    in.close();
                }
                // The bytes are decoded as UTF-8 to match save. A missing id, name, tracks or
                // timestamp, or a track lacking any of its four string fields, throws
                // JSONException, which the catch below turns into an IOException after marking the
                // handler FAILED.
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                Expander expander = new Expander(json.getString("id"), json.getString("name"));
                // Values absent from the file stay null rather than becoming empty strings; this
                // mirrors save, where org.json's put with a null value leaves the key out.
                expander.metadata = json.optString("metadata", null);
                expander.options = json.optString("options", null);
                expander.attributes = json.optString("attributes", null);
                expander.extras = json.optString("extras", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // This check runs before each track, so a cancel from another thread stops the
                    // load midway. The method then returns normally with state CANCELLED, leaving
                    // playlist and timestamp as they were.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    expander.tracks.add(new AudioItem(track.getString("location"),
                            track.getString("title"), track.getString("description"),
                            track.getString("trackType")));
                }
                // The timestamp is read only after every track is parsed, so a cancelled load
                // keeps the previous value.
                timestamp = json.getLong("timestamp");
                playlist = expander.build();
                advance(State.DONE);
            } catch (JSONException e) {
                advance(State.FAILED);
                // Wrapping the exception lets callers handle bad JSON and file errors as a single
                // checked IOException.
                throw new IOException(e);
            } catch (IOException e) {
                advance(State.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist to the app's private file of that name, stamped with the time.
         */
        public void save(Context context, String filename) throws IOException {
            if (!advance(State.RUNNING)) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                // Requires the FileHandler(Playlist) constructor. Tracks are written in list order
                // under the same four keys that load reads back.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("location", item.location)
                            .put("title", item.title).put("description", item.description)
                            .put("trackType", item.trackType));
                }
                // The timestamp is taken before the write, so it holds this save's time even when
                // writing then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("metadata", playlist.metadata).put("options", playlist.options)
                        .put("attributes", playlist.attributes).put("extras", playlist.extras)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                advance(State.DONE);
            } catch (JSONException e) {
                advance(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                advance(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that was loaded, or given to save.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from arrays of track fields. A cancel while adding stops it.
     */
    public static class Expander {

        /**
         * These optional values are set directly by callers, such as load, before build, and stay
         * null when nobody sets them.
         */
        public String metadata;
        public String options;
        public String attributes;
        public String extras;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Borrows FileHandler's State; this class only ever sets STARTED, RUNNING, DONE and
         * CANCELLED.
         */
        private volatile FileHandler.State state = FileHandler.State.STARTED;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file; a field missing from a shorter array is left empty.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only a STARTED expander moves to RUNNING, so a cancelled or built one keeps its
            // state across further calls.
            if (state == FileHandler.State.STARTED) {
                state = FileHandler.State.RUNNING;
            }
            // The files array alone sets the count, and the cancel flag is checked before each
            // track. For example, files {a, b, c} with titles {"One"} gives the titles "One", ""
            // and "".
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // Entries past the end of a shorter array read as empty, and entries beyond
            // files.length are never read.
            return (i < values.length) ? values[i] : "";
        }

        /**
         * build is allowed even when cancelled and then returns the tracks added so far. It may be
         * called again, each time on a fresh copy of the list.
         */
        public Playlist build() {
            if (!isCancelled()) {
                state = FileHandler.State.DONE;
            }
            return new Playlist(id, name, metadata, options, attributes, extras,
                    new ArrayList<AudioItem>(tracks));
        }

        public void cancel() {
            state = FileHandler.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == FileHandler.State.CANCELLED;
        }

        public boolean isStarted() {
            return state == FileHandler.State.STARTED;
        }

        public boolean isRunning() {
            return state == FileHandler.State.RUNNING;
        }
    }
}
