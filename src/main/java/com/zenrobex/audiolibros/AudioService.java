package com.zenrobex.audiolibros;

/**
 * The player's side of the playlists: the playlist service hands it each playlist it loads or
 * expands, and the last one handed over is the player's current playlist. It plays nothing.
 */
final class AudioService {
    /**
     * volatile, so a reader on another thread sees the last playlist handed over. It is null
     * before the first one.
     */
    static volatile Playlist currentPlaylist;

    private AudioService() {
    }

    static void notifyPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
