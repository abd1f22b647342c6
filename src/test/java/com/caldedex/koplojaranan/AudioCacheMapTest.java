/*
 * Unit tests of AudioCacheMap under Robolectric, each building maps directly. They cover
 * least-recently-used eviction and the delete callback it triggers, and the status listener firing
 * only on change. They also cover generated cache paths, merging two maps, and a write then read
 * round trip.
 */
package com.caldedex.koplojaranan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theEntryUsedLeastRecentlyGoesAndOnlyACachedOneLosesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The bound is 2 entries; the callback records each deleted key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, isSuccess) -> deleted.add(key + " " + isSuccess));
        File file = File.createTempFile("cached", ".mp3");
        map.setPath("a", file.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Reading a makes it the more recent entry, so b becomes the least recently used.
        map.getItem("a");

        map.setStatus("c", CacheItem.Status.QUEUED);
        // Adding c evicts b; b was never cached, so no delete callback is expected.
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());

        map.setStatus("d", CacheItem.Status.QUEUED);
        // Adding d evicts a, which is older than c; a is cached, so its file goes and the callback
        // reports "a true".
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }

    @Test
    public void onlyAChangedStatusIsTold() {
        final List<CacheItem.Status> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, status) -> told.add(status);

        // READY for a new key equals the default, so nothing is told. The second DOWNLOADING
        // repeats the status, so it is not told either, but its progress of 20 is kept.
        map.setStatus("a", CacheItem.Status.READY);
        map.setProgressStatus("a", 10, CacheItem.Status.DOWNLOADING);
        map.setProgressStatus("a", 20, CacheItem.Status.DOWNLOADING);

        assertEquals(Arrays.asList(CacheItem.Status.DOWNLOADING), told);
        assertEquals(20, map.getItem("a").progress);
        // Absent keys read as READY and as an empty path.
        assertEquals(CacheItem.Status.READY, map.getStatus("absent"));
        assertEquals("", map.getPath("absent"));
    }

    @Test
    public void generatedPathsKeepTheFileNameAndDifferBetweenUrls() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.generatePath("http://one/song.mp3");
        map.setPath("http://one/song.mp3", first);
        // The second URL ends in the same file name as a registered one, so it must get a
        // different path under the same directory.
        String second = map.generatePath("http://two/song.mp3");

        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        assertNotEquals(first, second);
        assertTrue(second.startsWith(map.getDirectory()) && second.endsWith("song.mp3"));
        // Asking again for a registered URL returns its existing path.
        assertEquals(first, map.generatePath("http://one/song.mp3"));
        assertEquals("song.mp3", map.getName("http://one/song.mp3"));
    }

    @Test
    public void aMergeAddsEntriesButKeepsACachedOneOverAnUncachedOne() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("kept", "/music/kept.mp3");
        map.setCached("kept", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // In other, kept is only QUEUED and uncached; the merge must not replace the cached entry
        // or its path.
        other.setStatus("kept", CacheItem.Status.QUEUED);
        other.setPath("new", "/music/new.mp3");
        other.setCached("new", true);

        map.mergeFrom(other);

        assertTrue(map.isCached("kept"));
        assertEquals("/music/kept.mp3", map.getPath("kept"));
        assertTrue(map.isCached("new"));
    }

    @Test
    public void whatIsWrittenIsReadBack() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://h/a.mp3", "/music/a.mp3");
        map.setCached("http://h/a.mp3", true);
        map.setPath("http://h/b.mp3", "/music/b.mp3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One cached and one uncached entry are written, so both states of the cached flag are
        // checked after reading.
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));

        assertTrue(read.isCached("http://h/a.mp3"));
        assertEquals("/music/a.mp3", read.getPath("http://h/a.mp3"));
        assertFalse(read.isCached("http://h/b.mp3"));
        assertEquals("/music/b.mp3", read.getPath("http://h/b.mp3"));
    }
}
