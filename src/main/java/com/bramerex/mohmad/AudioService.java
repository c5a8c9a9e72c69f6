package com.bramerex.mohmad;

/**
 * The app's record of the playlist that playback uses, kept up to date by the PlaylistManager.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
