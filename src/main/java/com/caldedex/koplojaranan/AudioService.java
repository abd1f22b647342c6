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
     * The expanded playlist replaces the one held.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
