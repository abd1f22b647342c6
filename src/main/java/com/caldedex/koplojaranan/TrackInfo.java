package com.caldedex.koplojaranan;

/**
 * What Fetcher got for a track: the 128 bytes of its ID3v1 tag, or null when it has none.
 */
class TrackInfo {

    final byte[] tag;

    TrackInfo(byte[] tag) {
        this.tag = tag;
    }
}
