package com.dalvaza.com;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: what it is and where it comes from, and its tracks.
 */
public class Playlist {

    final String id;
    final String name;
    final String source;
    final String location;
    final String settings;
    final String metadata;
    final List<Track> tracks;

    /**
     * Builds the playlist that a loader has read.
     *
     * @param loader  PlaylistLoader &mdash; The loader that read it
     * @param context Context &mdash; The context it was read in
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.name, loader.playlist.source, loader.playlist.location,
                loader.playlist.settings, loader.playlist.metadata, loader.playlist.tracks);
    }

    private Playlist(String id, String name, String source, String location, String settings, String metadata,
                     List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.location = location;
        this.settings = settings;
        this.metadata = metadata;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * One track of a playlist.
     */
    static final class Track {

        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Loads a playlist from the app's private file of a name, or saves one
     * to it.
     */
    static class PlaylistLoader {

        enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        volatile State state = State.PENDING;

        /** When the playlist was saved, in milliseconds. */
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        /**
         * @param playlist Playlist &mdash; The playlist to save
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the playlist and the time it was saved, unless cancelled.
         *
         * @param context  Context &mdash; Context whose files hold the playlist
         * @param filename String &mdash; Name of the file
         * @throws FileNotFoundException when there is no such file
         * @throws IOException           when it can't be read
         */
        void load(Context context, String filename) throws IOException {
            if (this.isCancelled()) {
                return;
            }
            this.state = State.RUNNING;
            final Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                this.timestamp = Long.parseLong(properties.getProperty("timestamp"));
                final PlaylistExpander expander = new PlaylistExpander(properties.getProperty("id"), properties.getProperty("name"));
                expander.source = properties.getProperty("source");
                expander.location = properties.getProperty("location");
                expander.settings = properties.getProperty("settings");
                expander.metadata = properties.getProperty("metadata");
                for (int i = 0; properties.containsKey("track." + i + ".file"); i++) {
                    if (this.isCancelled()) {
                        return;
                    }
                    expander.tracks.add(new Track(properties.getProperty("track." + i + ".file"),
                            properties.getProperty("track." + i + ".title"),
                            properties.getProperty("track." + i + ".description"),
                            properties.getProperty("track." + i + ".trackType")));
                }
                this.playlist = expander.build();
            } catch (IOException | RuntimeException e) {
                this.state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist " + filename, e);
            }
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
        }

        /**
         * Writes the playlist with the time of saving.
         *
         * @param context  Context &mdash; Context whose files hold the playlist
         * @param filename String &mdash; Name of the file
         * @throws IOException when it can't be written
         */
        void save(Context context, String filename) throws IOException {
            this.state = State.RUNNING;
            this.timestamp = System.currentTimeMillis();
            final Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(this.timestamp));
            put(properties, "id", this.playlist.id);
            put(properties, "name", this.playlist.name);
            put(properties, "source", this.playlist.source);
            put(properties, "location", this.playlist.location);
            put(properties, "settings", this.playlist.settings);
            put(properties, "metadata", this.playlist.metadata);
            for (int i = 0; i < this.playlist.tracks.size(); i++) {
                final Track track = this.playlist.tracks.get(i);
                properties.setProperty("track." + i + ".file", track.file);
                put(properties, "track." + i + ".title", track.title);
                put(properties, "track." + i + ".description", track.description);
                put(properties, "track." + i + ".trackType", track.trackType);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                this.state = State.FAILED;
                throw e;
            }
            this.state = State.DONE;
        }

        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a new playlist from string arrays, track by track, until it is
     * cancelled.
     */
    static class PlaylistExpander {

        enum State { PENDING, RUNNING, CANCELLED, DONE }

        volatile State state = State.PENDING;

        String source;
        String location;
        String settings;
        String metadata;

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        /**
         * @param id   String &mdash; Id of the new playlist
         * @param name String &mdash; Name of the new playlist
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            this.state = State.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and track
         * type at the same index, and stops when cancelled.
         *
         * @return PlaylistExpander &mdash; This expander
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!this.isCancelled()) {
                this.state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                this.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
            return this;
        }

        private static String at(String[] strings, int index) {
            return index < strings.length ? strings[index] : null;
        }

        /**
         * @return Playlist &mdash; The new playlist
         */
        Playlist build() {
            return new Playlist(this.id, this.name, this.source, this.location, this.settings, this.metadata, this.tracks);
        }
    }
}
