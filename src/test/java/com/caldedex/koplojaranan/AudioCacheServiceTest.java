/*
 * Tests AudioCacheService together with FileDownloader under Robolectric. Services starts and runs
 * the app's services, LocalServer gives URLs for bytes the test puts there, and Broadcasts records
 * local broadcasts. The tests cover a full download with status broadcasts, a progress
 * notification and autoplay, plus HTTP and content-type errors. They also cover cancelling a
 * running download, deleting, saving and reloading the cache map, and merging a prefetched map
 * file. The last ones cover a download that finishes after a switch to another cache file,
 * least-recently-used eviction, and FileDownloader's OVERWRITE flag.
 */
package com.caldedex.koplojaranan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of AudioCacheService's action and broadcast names.
     */
    private static final String CACHE = "com.caldedex.koplojaranan.AudioCache.";
    /**
     * The extra key prefix shared by AudioCacheService and FileDownloader.
     */
    private static final String EXTRA = "com.caldedex.koplojaranan.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private LocalServer server;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // The three cache file names the tests use are registered with no listener before each
        // test.
        for (String name : new String[]{"a.cache", "b.cache", "c.cache"}) {
            AudioCacheService.registerCache(name, null);
        }
        server = new LocalServer();
        service = services.cacheService();
        // Only these actions are recorded, in arrival order; last(action) gives the newest with
        // that action.
        broadcasts = new Broadcasts(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Byte i is (i * 31) cut to a byte: i = 9 gives 279, stored as 23. The varying pattern lets a
     * byte-by-byte comparison catch misplaced or missing data.
     */
    static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast whose FILE extra is this URL, in
     * the order sent.
     */
    private List<String> statusesOf(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Serves 20000 bytes as audio/mpeg, expects download to accept the URL, then runs the services
     * until they are done.
     */
    private String downloaded(String name) {
        String url = server.put(name, audio(20000), "audio/mpeg");
        assertTrue(service.download(url));
        services.runAll();
        return url;
    }

    @Test
    public void aDownloadIsCachedWithProgressAutoplayAndQueries() throws Exception {
        byte[] body = audio(50000);
        String url = server.put("track.mp3", body, "audio/mpeg");
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // FileDownloader's PROGRESS broadcasts carry CATEGORY_DEFAULT, so the filter must list it
        // to match.
        IntentFilter progress = new IntentFilter("com.caldedex.koplojaranan.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the download notification as it stands after each progress step, so the
                // last one shows the final progress.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        // Starts through an intent rather than download(), so the action's AUTOPLAY and
        // AUTOPLAY_INTENT extras are exercised.
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        services.runAll();

        // Exactly these three statuses, in this order, are expected for the URL.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(url));
        String path = service.getCachePath(url);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        Notification last = shown.get(shown.size() - 1);
        // Both max and progress equal 50000: the last notification must show the full body
        // received.
        assertEquals(body.length, shadowOf(last).getMax());
        assertEquals(body.length, shadowOf(last).getProgress());
        // The autoplay PendingIntent must have been sent as the first broadcast.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The cache path keeps the URL's file name inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "track.mp3").getPath(), path);
        assertEquals("track.mp3", service.getCacheName(url));
        assertTrue(service.hasEntry(url));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);

        // A second request for a cached URL must give ALREADY_IN_CACHE with the same path and
        // leave the service out of the foreground.
        assertTrue(service.download(url));
        services.runAll();
        assertEquals(path, broadcasts.last(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingFileOrAPageIsAnError() {
        // Nothing is put at this URL, while the other URL is served as text/html; both must end in
        // ERROR.
        String missing = server.url("missing.mp3");
        String page = server.put("page.mp3", "<html></html>".getBytes(), "text/html; charset=utf-8");

        service.download(missing);
        service.download(page);
        services.runAll();

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(service.isCached(page));
        // No file may be left at the path the page would have used.
        assertFalse(new File(service.getCachePath(page)).exists());
        assertTrue(broadcasts.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aCancelStopsTheRunningDownloadAndLeavesNoFile() {
        final String url = server.putSlow("slow.mp3", audio(100000));
        service.download(url);
        // Waits until the download is under way, so the cancel hits a running download rather than
        // a queued one.
        services.runUntil(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        // Runs until no started service is waiting, so the CANCEL reaches FileDownloader before
        // release is called.
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        server.release();
        services.runAll();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        String path = service.getCachePath(url);
        assertFalse(new File(path).exists());
        // Neither the target nor its .part file may remain after the cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = downloaded("gone.mp3");
        String path = service.getCachePath(url);

        app.startService(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        // Deleting runs off the main thread, so the test runs until the DELETED broadcast appears.
        services.runUntil(() -> broadcasts.last(CACHE + "broadcast.DELETED") != null);

        assertEquals(path, broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void theSavedMapComesBackInANewService() {
        service.switchToFile("a.cache");
        String url = downloaded("kept.mp3");
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        services.runAll();
        assertEquals("a.cache", broadcasts.last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        String path = service.getCachePath(url);

        // After the service is destroyed, the new one must hold no entry until a.cache is loaded
        // again.
        services.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("a.cache", null);
        AudioCacheService fresh = services.cacheService();
        assertFalse(fresh.hasEntry(url));
        fresh.switchToFile("a.cache");
        services.runAll();

        assertEquals("a.cache", broadcasts.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getCachePath(url));
    }

    @Test
    public void aPrefetchedFileIsMergedThenDeletedAndNotAskedForAgain() {
        service.switchToFile("a.cache");
        services.runAll();
        // An entry in the current map, which the merge must keep.
        service.setStatus("http://127.0.0.1/current.mp3", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setPath("http://127.0.0.1/other.mp3", "/music/other.mp3");
        other.setCached("http://127.0.0.1/other.mp3", true);
        // b.cache is written straight to disk with one cached entry, as if another process had
        // prefetched it.
        assertTrue(AudioCacheSaver.write(app, other, "b.cache"));

        service.prefetchCache("b.cache");
        // Runs until b.cache is gone from disk, which is the sign that the merge finished.
        services.runUntil(() -> !app.getFileStreamPath("b.cache").exists());

        assertEquals("b.cache", broadcasts.last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://127.0.0.1/other.mp3"));
        assertTrue(service.hasEntry("http://127.0.0.1/current.mp3"));
        service.prefetchCache("b.cache");
        // The file is gone, so a second prefetch must start no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        service.switchToFile("a.cache");
        services.runAll();
        final String url = server.putSlow("late.mp3", audio(60000));
        service.download(url);
        services.runUntil(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);

        // The switch to c.cache happens while the download of a.cache's URL is still running.
        service.switchToFile("c.cache");
        server.release();
        services.runAll();

        assertEquals(url, broadcasts.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download must not land in c.cache's map, but must be recorded as cached in
        // a.cache on disk with an existing file.
        assertFalse(service.hasEntry(url));
        AudioCacheMap written = AudioCacheLoader.read(app, "a.cache");
        assertTrue(written.isCached(url));
        assertTrue(new File(written.getPath(url)).exists());

        // A failing download followed by a switch back; once both settle, the service must have
        // left the foreground.
        service.download(server.url("missing.mp3"));
        service.switchToFile("a.cache");
        services.runAll();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theLeastRecentlyUsedEntryPastTheBoundLosesItsFile() {
        String url = downloaded("old.mp3");
        String path = service.getCachePath(url);

        // Adding as many new entries as the default bound pushes the downloaded, least recently
        // used entry out.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        services.runAll();

        assertFalse(service.hasEntry(url));
        assertFalse(new File(path).exists());
        // Eviction must delete the file and announce it with the evicted URL.
        assertEquals(url, broadcasts.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void theDownloaderKeepsAnExistingFileUnlessToldToOverwrite() throws Exception {
        File target = new File(app.getFilesDir(), "existing.mp3");
        // The target already exists with three bytes, which the first request must leave alone.
        Files.write(target.toPath(), new byte[]{1, 2, 3});
        Broadcasts downloader = new Broadcasts("com.caldedex.koplojaranan.FileDownloader.broadcast.DOWNLOADED");
        String url = server.put("existing.mp3", audio(1000), "audio/mpeg");
        Intent request = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", target.getPath()).putExtra(EXTRA + "OVERWRITE", false);

        app.startService(request);
        services.runAll();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));

        // The same request with OVERWRITE true replaces the file with the served bytes.
        app.startService(new Intent(request).putExtra(EXTRA + "OVERWRITE", true));
        services.runAll();
        assertArrayEquals(audio(1000), Files.readAllBytes(target.toPath()));
        // Both requests end in DOWNLOADED: the kept file and the overwritten one.
        assertEquals(2, downloader.received.size());
        assertNotNull(downloader.last("com.caldedex.koplojaranan.FileDownloader.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
