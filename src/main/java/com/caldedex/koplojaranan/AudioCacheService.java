/*
 * Keeps the download state of audio files in a current AudioCacheMap tied to a cache filename, and
 * coordinates the helper services that download files and load, save and update cache files.
 * Requests arrive either as action intents in onStartCommand or as direct calls through the
 * binder. Work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater by intent, and their results come back as local broadcasts to four inner
 * receivers that onCreate registers and onDestroy unregisters. Those receivers and the public
 * methods share currentCache, currentFilename, the loading, saving and queued names, the
 * pendingDownloads set and the activeDownloads counter, which keeps the service in the foreground
 * while downloads run. Named maps also live in a static registry shared across instances, and the
 * timestamps of the last change and the last completed save decide whether saveIfChanged writes
 * anything.
 */
package com.caldedex.koplojaranan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheStatusListenerHolder setters are forwarded to whatever map is current at call time.
 * Bound clients and the intent actions therefore both act on the same currentCache, and switching
 * cache files silently redirects later updates to the new map.
 */
public class AudioCacheService extends Service implements CacheStatusListenerHolder {

    /**
     * Calling startForeground again with the same notification id replaces the notification
     * already shown. So the second and later concurrent downloads reuse the single notification
     * while the counter keeps growing.
     */
    private void startForegroundNotification(Notification notification) {
        // Counted once for each download that enqueueDownload really starts, just before
        // FileDownloader is started. The receivers decrement it as downloads end and drop
        // foreground state when it reaches zero.
        this.activeDownloads = this.activeDownloads + 1;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder that wraps this instance, so clients call the
        // public methods directly on the running service.
        return new ServiceBinder<>(this);
    }

    /**
     * A null map removes the name, so registerCache(name, null) is the way to forget a cache. A
     * null or empty name is ignored entirely and never creates the registry. The registry is
     * static, so entries outlive a single service instance.
     */
    public static void registerCache(String customName, AudioCacheMap audioCacheMap) {
        if (customName != null && customName.length() > 0) {
            if (sCaches == null) {
                sCaches = new ConcurrentHashMap<>();
            }
            if (sCaches != null) {
                if (audioCacheMap != null) {
                    sCaches.put(customName, audioCacheMap);
                } else {
                    sCaches.remove(customName);
                }
            }
        }
    }

    /**
     * The builder is created once and reused, so settings made by one caller stay in place for the
     * next build. For example, the last setProgress values from a PROGRESS broadcast remain after
     * enqueueDownload resets the text to empty. The channel id "audio_cache" must match the
     * channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
            builder.setContentTitle(this.getString(R.string.status_downloading));
            builder.setCategory("service");
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("");
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setShowWhen(false);
            this.notificationBuilder = builder;
        }
        return this.notificationBuilder;
    }

    /**
     * Returns null both when the name is null or empty and when no cache has been registered yet.
     * Callers such as selectCache treat null as "not loaded" and start a load.
     */
    public static AudioCacheMap getCache(String customName) {
        AudioCacheMap cache = null;
        if (customName != null && customName.length() > 0 && sCaches != null) {
            cache = sCaches.get(customName);
        }
        return cache;
    }

    // Returns the part after the last '/' or, if there is none, after the last '\'.
    static String getFileName(String filename) {
        if (filename == null) {
            return "";
        }
        // For "a/b\\c.mp3" the '/' at index 1 wins and "b\\c.mp3" is returned; the backslash is
        // consulted only when the string has no '/'.
        int slash = filename.lastIndexOf('/');
        if (slash < 0) {
            slash = filename.lastIndexOf('\\');
        }
        if (slash >= 0) {
            return filename.substring(slash + 1);
        }
        return filename;
    }

    /**
     * This value is the first constructor argument of every AudioCacheMap created in this class,
     * so changing it affects new maps only, not ones already registered.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Writes the flag that prefetchCache reads. apply() updates memory at once and writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        // A null or empty name writes nothing. The key is the "notfound_" prefix plus the cache
        // filename, and prefetchCache reads exactly this key.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // No method in this class removes this key, so once a name is flagged,
                    // prefetchCache keeps skipping it.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves unconditionally, without checking hasUnsavedChanges. startSaver still drops the
     * request when the name is empty or equals the name already being saved.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.currentCache);
    }

    /**
     * Always writes under currentFilename. While that is empty (an unnamed cache), startSaver
     * ignores the call, so nothing is saved.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.currentCache);
        }
    }

    // True when the cache changed after the last completed save.
    private boolean hasUnsavedChanges() {
        // Example: a change at t=150 after a save that started at t=100 gives 150 > 100, so this
        // returns true. Both values start at 0, so a new instance reports no changes until the
        // first status change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sent by enqueueDownload instead of starting a download. It uses the same FROM_URI and
     * TO_PATH extras as DOWNLOADED, so listeners can treat both alike.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.koplojaranan.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.koplojaranan.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered below and before any broadcast helper
        // runs, since every one of them uses this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already creates a map. This replaces it only when it is null or
        // the shared EMPTY instance, so the service always leaves onCreate with its own mutable
        // map whose delete listener is cacheCallback.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
        }
        // Attaching the status listener makes every status change on this map bump lastChangeTime
        // and broadcast STATUS_CHANGE.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls the fields
        // after unregistering them. A receiver is therefore never registered twice for the same
        // instance.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.caldedex.koplojaranan.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.caldedex.koplojaranan.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.caldedex.koplojaranan.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.caldedex.koplojaranan.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.caldedex.koplojaranan.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.caldedex.koplojaranan.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.caldedex.koplojaranan.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.caldedex.koplojaranan.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the name lets startSaver's duplicate check start clean, with no save
                // considered in flight.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise lets loadFile's duplicate check start clean, with no load considered in
                // flight.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.caldedex.koplojaranan.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.caldedex.koplojaranan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.caldedex.koplojaranan.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so if the system kills the service it is not
        // recreated unless new start intents arrive. START and SET_ITEM do nothing beyond keeping
        // the service started.
        String action = intent.getAction();
        if (action.equals("com.caldedex.koplojaranan.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.caldedex.koplojaranan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always happens. With it true, the save is
            // skipped when, for example, lastChangeTime and lastSaveTime are both 5000.
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.caldedex.koplojaranan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // This only starts the loader. Whether the loaded map becomes current is decided later
            // by AudioCacheLoaderReceiver, which accepts it only if the name still equals
            // currentFilename.
            this.loadFile(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.caldedex.koplojaranan.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.caldedex.koplojaranan.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.caldedex.koplojaranan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.AUTOPLAY", false);
            // The optional PendingIntent travels with the download and is sent back in the
            // DOWNLOADED handling when AUTOPLAY is true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.koplojaranan.extra.AUTOPLAY_INTENT");
            this.enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        } else if (action.equals("com.caldedex.koplojaranan.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.caldedex.koplojaranan.extra.FROM_URI");
            this.deleteCache(fromUri);
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    /**
     * Skips null or empty names and a name whose load is already running. loadingFilename is set
     * before the loader starts, so a second request for the same name in between is dropped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.caldedex.koplojaranan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing a matching queued name keeps the saver receivers from starting the same
            // load again once the running save ends.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the save below, so this instance no longer hears the
        // result of that save or of any other helper service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFilename before saveIfChanged keeps a save still running for the
            // same name from blocking the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is set to null, because startSaver skips a null map and the
        // final state would not be written.
        this.saveIfChanged();
        if (currentCache != null) {
            // The map may still be held in the static registry after the service dies. Detaching
            // the listeners stops later changes on it from calling back into this destroyed
            // instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * All four setters do nothing while currentCache is null, which is the state after onDestroy.
     */
    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * The interface's saved flag is stored as the map's cached flag, the same flag that
     * enqueueDownload and deleteCache test.
     */
    @Override
    public void setSaved(String fromUri, boolean saved) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, saved);
        }
    }

    /**
     * Cases: the same name does nothing. When the current cache is unnamed, selectCache is called
     * with saveFirst true, so its entries merge into an already registered target. Otherwise the
     * current map is registered and saved under its own name, then the target is selected without
     * merging. Example: switching "a" to "b" saves "a" and loads "b" if it is not registered. An
     * empty argument does nothing.
     */
    public void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    this.selectCache(filename, true);
                    return;
                }
                // Registering the outgoing map first keeps it reachable through getCache. A later
                // switch back to this name then reuses the map instead of loading the file.
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            this.selectCache(filename, false);
        }
    }

    /**
     * Starts a merge-mode load of another cache file unless that name is flagged as not found or
     * is the current name. The result is handled by the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver, which folds the file into the current cache and then deletes it.
     */
    public void prefetchCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.caldedex.koplojaranan.extra.FILENAME", filename);
                intent.putExtra("com.caldedex.koplojaranan.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false for a null URI and whenever the set is null, which is how the receivers
     * represent an empty set.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads != null && fromUri != null) {
            return pendingDownloads.contains(fromUri);
        }
        return false;
    }

    /**
     * ArraySet ignores duplicates, so the second add from the DOWNLOADING broadcast after
     * enqueueDownload has no effect. The set is created lazily and set back to null by the
     * receivers once it empties.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false when there is no map, the URI is null or empty, or no
     * network is available. Each started download adds exactly one to activeDownloads.
     */
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is missing from disk falls through and is downloaded
            // again. With overwrite true, the cached check is skipped entirely.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getPath(fromUri);
                File outFile = new File(path);
                if (outFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkUtil.isNetworkAvailable()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                String cacheDir = currentCache.getDirectory();
                // Creates the cache directory if it is absent, before the downloader writes into
                // it.
                new File(cacheDir).mkdirs();
                // The generated path is stored in the map and then read back, so the downloader
                // receives the path exactly as the map reports it.
                String generatedPath = currentCache.generatePath(fromUri);
                currentCache.setPath(fromUri, generatedPath);
                String targetPath = currentCache.getPath(fromUri);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.caldedex.koplojaranan.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.caldedex.koplojaranan.extra.TO_PATH", targetPath);
                downloadIntent.putExtra("com.caldedex.koplojaranan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.caldedex.koplojaranan.extra.AUTOPLAY", autoplay);
                // The download is tagged with the cache name current at enqueue time.
                // FileDownloaderReceiver compares this tag with currentFilename to decide whether
                // the result belongs to the current cache or must go to AudioCacheUpdater.
                downloadIntent.putExtra("com.caldedex.koplojaranan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.caldedex.koplojaranan.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.caldedex.koplojaranan.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached-file shortcut is skipped;
                // the downloader always receives false here.
                downloadIntent.putExtra("com.caldedex.koplojaranan.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.caldedex.koplojaranan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter is raised before the downloader starts. Its broadcasts are delivered
                // later on the main thread, so every decrement meets an earlier increment.
                startForegroundNotification(notification);
                startService(downloadIntent);
                this.trackPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for entries that are QUEUED or DOWNLOADING. The status itself changes
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.caldedex.koplojaranan.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.caldedex.koplojaranan.extra.FROM_URI", fromUri);
                intent.putExtra("com.caldedex.koplojaranan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.caldedex.koplojaranan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                this.startService(intent);
            }
        }
    }

    public boolean deleteCache(String fromUri) {
        // Requires a map, a non-empty URI, available network and a cached entry. Once these hold
        // the method returns true, even when the stored path is empty and nothing is done.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isNetworkAvailable()
                && currentCache.isCached(fromUri)) {
            String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File outFile = new File(path);
                if (outFile.exists()) {
                    // Deletion runs in FileDeleteTask and the result arrives through the callback.
                    // Success clears the cached flag, sets READY and broadcasts DELETED; failure
                    // broadcasts ERROR with the formatted message.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                currentCache.setCached(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                String errorText = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUri, errorText);
                            }
                        }
                    });
                    task.execute(new String[]{path});
                } else {
                    // If the file is already gone, the entry is reset at once with no broadcast.
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public CacheItem getCacheItem(String fromUri) {
        // This and the queries below fall back to CacheItem.empty(), false or "" when currentCache
        // is null.
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public boolean hasEntry(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    public boolean isCached(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    public String getCachePath(String url) {
        return currentCache != null ? currentCache.getPath(url) : "";
    }

    public String getCacheName(String url) {
        return currentCache != null ? currentCache.getName(url) : "";
    }

    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE carry the same FROM_URI and TO_PATH extras, so one
     * listener can parse all three.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.koplojaranan.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.koplojaranan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.koplojaranan.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.koplojaranan.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.koplojaranan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so FILENAME alone does not tell which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.koplojaranan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromFile, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.koplojaranan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.caldedex.koplojaranan.extra.FILE", fromFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE and no ERROR_MESSAGE extra, so
     * listeners must handle a missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.caldedex.koplojaranan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private AudioCacheSaverReceiver saverReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * If no map is registered under the name, a new empty map becomes current, is registered and
     * its file is loaded. Otherwise the registered map gets this service's listeners, absorbs the
     * current entries when saveFirst is set and is a different map, and becomes current.
     * currentFilename is updated in both branches.
     */
    private void selectCache(String filename, boolean saveFirst) {
        AudioCacheMap targetCache = getCache(filename);
        if (targetCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), this.cacheCallback);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            // When this load succeeds, the LOADED handler calls selectCache again for the same
            // name and takes the else branch.
            loadFile(filename);
        } else {
            targetCache.deleteListener = cacheCallback;
            targetCache.statusListener = cacheStatusListener;
            if (saveFirst && currentCache != null && targetCache != currentCache) {
                targetCache.mergeFrom(currentCache);
            }
            currentCache = targetCache;
        }
        currentFilename = filename;
    }
    /**
     * Holds URIs whose downloads this instance counts in activeDownloads or has seen start. Null
     * stands for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Registers the map under the name so it is reachable through getCache under that name, then
     * starts the saver. A request for the name already being saved is dropped, not queued, so at
     * most one save per name is in flight.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saverIntent.putExtra("com.caldedex.koplojaranan.extra.FILENAME", filename);
                savingFilename = filename;
                // SAVED later copies this start time into lastSaveTime. Example: a save starting
                // at t=100 and a change at t=150 leave 150 > 100, so the change still counts as
                // unsaved.
                saveStartTime = System.currentTimeMillis();
                // On Android O and later, a service started this way must call startForeground
                // soon after it starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }
    /**
     * Name of the cache file whose load is in flight, or "" when none is. The loader receiver
     * ignores CANCELLED, FILE_NOT_FOUND and ERROR results for other names.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. Saver results for any
     * other name are ignored.
     */
    private String savingFilename;
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    /**
     * Delete listener attached to every map this service makes current. It reports each file
     * deletion as DELETED or as ERROR with a formatted message.
     */
    private AudioCacheMap.FileDeleteListener cacheCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, filename);
            } else {
                String errorText = getString(R.string.unable_to_delete_file, filename);
                broadcastErrorMessage(key, errorText);
            }
        }
    };
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
    private CacheStatusListenerHolder.StatusListener statusListener;
    /**
     * Attached as status listener to every map this service makes current. Each status change
     * bumps lastChangeTime, so saveIfChanged will write, then broadcasts STATUS_CHANGE with the
     * enum name and finally forwards to statusListener if one is set.
     */
    private CacheStatusListenerHolder.StatusListener cacheStatusListener = new CacheStatusListenerHolder.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.caldedex.koplojaranan.extra.STATUS", status.name());
            intent.putExtra("com.caldedex.koplojaranan.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Name of a cache file to load once the running save ends. The saver receivers load it and
     * clear it; loadFile and the LOADED handler clear a matching name.
     */
    private String queuedFilename = "";
    /**
     * Static, so every instance of the service shares it; ConcurrentHashMap tolerates access from
     * several threads.
     */
    private static Map<String, AudioCacheMap> sCaches;
    /**
     * Number of started downloads still holding foreground state. The receivers clamp it at zero
     * and then stop the foreground.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * "" means the current cache has no name. In that state saveIfChanged saves nothing, and
     * switchToFile merges the unnamed entries into the next cache.
     */
    private String currentFilename = "";

    /**
     * Applies downloader results to currentCache when the download is tagged with the current
     * cache name or its URI is already an entry there. It separately releases foreground state for
     * downloads of the current file or those still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.caldedex.koplojaranan.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as the current file, even while currentFilename is "".
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            boolean isTracked = true;

            if ("com.caldedex.koplojaranan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.koplojaranan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !currentCache.contains(fromUri)) {
                        isTracked = false;
                    }
                    if (isTracked) {
                        String toPath = intent.getStringExtra("com.caldedex.koplojaranan.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Also covers downloads this instance did not enqueue, so later CANCELLED
                        // and ERROR results for them still find the URI pending.
                        trackPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.caldedex.koplojaranan.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.caldedex.koplojaranan.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.caldedex.koplojaranan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.koplojaranan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.caldedex.koplojaranan.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean shouldPlay = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.AUTOPLAY", false);
                        if (shouldPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.koplojaranan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be computed before the URI is removed below, since isPending would
                        // then be false and the counter would never drop.
                        boolean releaseForeground = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (releaseForeground) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saving before stopForeground writes the DOWNLOADED status while
                                // the process is still foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file are handed to AudioCacheUpdater so
                    // that file records them. Its SAVED broadcast later releases the counter if
                    // the URI is still pending, and an untagged download is skipped by the check
                    // below.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.caldedex.koplojaranan.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.caldedex.koplojaranan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT when present, before setting the cache name, key
                                // and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.caldedex.koplojaranan.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.caldedex.koplojaranan.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.caldedex.koplojaranan.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.caldedex.koplojaranan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.koplojaranan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentFile && !currentCache.contains(fromUri)) {
                        isTracked = false;
                    }
                    if (isTracked) {
                        long progressBytes = intent.getLongExtra("com.caldedex.koplojaranan.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.caldedex.koplojaranan.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.caldedex.koplojaranan.extra.TO_PATH");
                        String file = getFileName(toPath);
                        // Updates the foreground notification in place, since it uses the same id.
                        // Example: 1,250,000 of 5,000,000 bytes shows a quarter-full bar with the
                        // file's name as text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.caldedex.koplojaranan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.koplojaranan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        // The status changes only for entries of the current cache, while the
                        // counter below may drop even when the entry is in another cache.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // activeDownloads drops only for downloads of the current file or ones
                    // still pending, also when the cache file was switched meanwhile.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.caldedex.koplojaranan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.koplojaranan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.caldedex.koplojaranan.extra.ERROR_MESSAGE");
                        // With a non-empty message the ERROR broadcast names the URI and the
                        // message. Otherwise broadcastError sends an empty FILE and no message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.caldedex.koplojaranan.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.caldedex.koplojaranan.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same release rule as for CANCELLED, so an errored download never keeps the
                    // service in the foreground.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Merge mode comes from prefetchCache and folds another
     * file into the current cache. Normal mode comes from loadFile and accepts the loaded map only
     * while its name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The length test cannot fail here because the outer check already ensures
                        // a non-empty name; the current name is skipped so a cache never merges
                        // with itself.
                        if (filename.length() <= 0 || filename.equals(currentFilename)) {
                            return;
                        }
                        // Merge proceeds only if a map is registered under the prefetched name
                        // when LOADED arrives. Otherwise the result is dropped without flagging
                        // the name.
                        AudioCacheMap cache = getCache(filename);
                        if (cache == null) {
                            return;
                        }
                        if (cache != null) {
                            cache.deleteListener = cacheCallback;
                            cache.statusListener = cacheStatusListener;
                            if (cache != currentCache && currentCache != null) {
                                // The loaded map absorbs the current entries and then replaces the
                                // current map under the current name, so the prefetched data ends
                                // up saved under currentFilename.
                                cache.mergeFrom(currentCache);
                            }
                            currentCache = cache;
                            registerCache(currentFilename, currentCache);
                        }
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The file is deleted in the background, and the empty callback
                        // ignores the result.
                        File audioFile = getFileStreamPath(filename);
                        String path = audioFile.getAbsolutePath();
                        if (audioFile.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                }
                            });
                            task.execute(new String[]{path});
                        }
                        // Flagging the name keeps prefetchCache from loading the deleted file
                        // again.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && sCaches != null) {
                            // The name is forgotten because its entries now live in the map
                            // registered under currentFilename.
                            sCaches.remove(filename);
                        }
                        // Marks the merged map as changed so the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (filename.equals(currentFilename)) {
                        // With saveFirst true, the map registered under this name gets the
                        // listeners and absorbs any entries of a different current map.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name lets loadFile load this file again later.
                        loadingFilename = "";
                    }
                }
            } else if ("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
                // Only the load this service is tracking is reported; stale cancellations for
                // other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only flagged so it is not prefetched again. In
                // normal mode it is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.caldedex.koplojaranan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are silent and do not flag the name, so a later prefetch
                // retries the file.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Every outcome for the tracked save clears savingFilename and then starts any queued load, so
     * a load waiting on a save never stays stuck. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldedex.koplojaranan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Everything changed before the save started now counts as saved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.caldedex.koplojaranan.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.caldedex.koplojaranan.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // The queued load starts only after savingFilename is cleared and the SAVED
                    // broadcast has been sent.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.caldedex.koplojaranan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime stays unchanged here and on ERROR, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.caldedex.koplojaranan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.koplojaranan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads that were tagged with another cache file.
     * SAVED may fire the autoplay intent and always broadcasts DOWNLOADED; every outcome releases
     * the foreground counter, but only if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldedex.koplojaranan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.koplojaranan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.caldedex.koplojaranan.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.caldedex.koplojaranan.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.koplojaranan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Release happens only for pending keys, so a download whose counter was
                    // already dropped by another handler is not counted twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.caldedex.koplojaranan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR send no AudioCache broadcast; they only release the pending
                // entry and the foreground counter.
                String key = intent.getStringExtra("com.caldedex.koplojaranan.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.caldedex.koplojaranan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.koplojaranan.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
