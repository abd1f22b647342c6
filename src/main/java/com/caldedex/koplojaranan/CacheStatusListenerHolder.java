package com.caldedex.koplojaranan;

/**
 * Takes the status, progress and saved flag of cache entries, and tells a StatusListener when a
 * status changes.
 */
public interface CacheStatusListenerHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    void setSaved(String fromUri, boolean saved);
}
