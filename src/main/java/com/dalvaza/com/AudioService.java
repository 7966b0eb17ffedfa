package com.dalvaza.com;

/**
 * The player's side of the playlists: it keeps the playlists that
 * PlaylistManager tells it about.
 */
public class AudioService {

    /**
     * Volatile so a playlist set on PlaylistManager's worker thread is seen by other threads
     * without locking.
     */
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    /**
     * @param playlist Playlist &mdash; The playlist that has been loaded
     */
    static void playlistLoaded(Playlist playlist) {
        AudioService.loadedPlaylist = playlist;
    }

    /**
     * @param playlist Playlist &mdash; The playlist that has been expanded
     */
    static void playlistExpanded(Playlist playlist) {
        AudioService.expandedPlaylist = playlist;
    }
}
