package com.caldedex.koplojaranan;

/**
 * The artist, album and genre read from a track's tag.
 */
class TrackDetails {

    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
