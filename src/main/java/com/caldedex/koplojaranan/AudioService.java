package com.caldedex.koplojaranan;

/**
 * Keeps the playlist that playback would use. Playback itself is not part of this code.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the original, so the original is let go when it is held.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (playlist == original) {
            playlist = null;
        }
    }
}
