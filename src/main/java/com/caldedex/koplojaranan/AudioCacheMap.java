/*
 * Keeps per-URL cache entries in an access-ordered LinkedHashMap, so once the map holds more than
 * maxSize entries the least recently used one is dropped, and its file is deleted if it was
 * cached. Setters create missing entries through entry(), while getters return a detached empty
 * item instead of inserting one. All access to items happens under the owning map's monitor. The
 * status callback runs outside that monitor, but the delete callback runs inside it, during put.
 * write and read turn each entry's path and cached flag into JSON and back, and mergeFrom combines
 * two maps.
 */
package com.caldedex.koplojaranan;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps audio URLs to their cache entries. Past maxSize entries the least recently used one goes;
 * when its file was cached, the file is deleted and deleteListener told.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted entry's cached file was deleted; isSuccess is the result of
     * File.delete.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String filename, boolean isSuccess);
    }

    /**
     * With maxSize 0 this map keeps nothing: each put makes size 1, which exceeds 0, so the entry
     * just added is evicted at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read into a local once before use, so a concurrent reassignment cannot
     * null the field between the check and the call.
     */
    volatile CacheStatusListenerHolder.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    private final int maxSize;
    /**
     * The argument true orders entries by access, so get and put move a key to the end;
     * containsKey and iteration do not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put that adds a key. Example with maxSize 2: a third key makes size
            // 3, so the least recently used key is removed.
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            FileDeleteListener listener = deleteListener;
            if (item.cached) {
                boolean deleted = new File(item.path).delete();
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), item.path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key yields a new empty item that is not stored, so reading never adds entries.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        // The listener runs after the monitor is released, and only on a real change, so setting
        // the same status twice notifies once.
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListenerHolder.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Two separately locked steps: another thread may see the new progress before the new status.
     */
    void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        // Stores "" for null, so a path set here is never null for the equals call in
        // isPathOfOther.
        entry(key).path = path != null ? path : "";
    }

    String getName(String key) {
        return AudioCacheService.getFileName(getPath(key));
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "koplojaranan").getPath();
    }

    /**
     * A path under getDirectory() with the URL's file name, numbered when another URL of the map
     * has that path already.
     */
    synchronized String generatePath(String url) {
        String name = AudioCacheService.getFileName(url);
        String path = new File(getDirectory(), name).getPath();
        // Example: if another URL already has dir/N for file name N, this tries dir/1-N, then
        // dir/2-N, until no other URL holds the path; the URL's own entry never counts as a clash.
        for (int number = 1; isPathOfOther(url, path); number++) {
            path = new File(getDirectory(), number + "-" + name).getPath();
        }
        return path;
    }

    /**
     * Not synchronized itself; its only caller, generatePath, holds the monitor.
     */
    private boolean isPathOfOther(String url, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && entry.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's entries, except where this map has the file cached and the other
     * doesn't.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own monitor and merged under this one, so the two
        // locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Mine cached and theirs not keeps mine; otherwise theirs replaces it. The same
                // CacheItem object is put, so both maps then share it.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes each entry's path and cached flag as JSON.
     */
    void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the monitor and written after leaving it; out is left open
            // for the caller.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put("path", entry.getValue().path);
                    item.put("cached", entry.getValue().cached);
                    json.put(entry.getKey(), item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the entries that write wrote.
     */
    void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject item = json.getJSONObject(key);
                // Existing keys keep their status and progress. Past maxSize, earlier entries are
                // evicted as with any put.
                setPath(key, item.getString("path"));
                setCached(key, item.getBoolean("cached"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers hold the monitor. The put may evict another entry, or with maxSize 0 this one, which
     * is still returned.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }
}
