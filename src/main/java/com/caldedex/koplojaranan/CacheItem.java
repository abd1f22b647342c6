package com.caldedex.koplojaranan;

/**
 * One entry of an AudioCacheMap: where the audio file goes, whether it is there, and how its
 * download stands.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    int progress;
    Status status = Status.READY;

    /**
     * "No entry": no path, not cached, READY.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
