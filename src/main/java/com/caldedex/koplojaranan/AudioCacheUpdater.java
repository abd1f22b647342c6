/*
 * Handles only SET_DOWNLOADED: it marks the key as cached under the given path in the named cache
 * file's map, writes that file and broadcasts SAVED or ERROR. A map registered with
 * AudioCacheService is used first, so the in-memory copy changes too; otherwise the file is read,
 * and a failed read starts from an empty map. The service stays in the foreground while alive,
 * like AudioCacheSaver.
 */
package com.caldedex.koplojaranan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: its registered map,
 * else the file read in, else a new map; then writes that file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = AudioCacheSaver.EXTRA;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, does nothing and sends no broadcast.
        if (intent == null || !"com.caldedex.koplojaranan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            try {
                map = AudioCacheLoader.read(this, filename);
            } catch (IOException e) {
                // Any read failure, a missing file included, starts an empty map, so the write
                // below leaves the file with only this entry.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
        }
        map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
        map.setCached(key, true);
        boolean saved = AudioCacheSaver.write(this, map, filename);
        Intent broadcast = new Intent("com.caldedex.koplojaranan.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get back the filename, key and path
        // they sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
