/*
 * Robolectric tests of AudioplayerActivity driven end to end: each test sets or clears the static
 * current playlist, starts the activity, lets queued work finish through the shared Services
 * helper, then reads the track grid, dialogs and toasts. Track files come from a LocalServer on
 * the loopback address, created before and closed after every test, so one test's URLs never reach
 * another. The download test checks the cache directory of the AudioCacheService taken from the
 * same Services helper.
 */
package com.caldedex.koplojaranan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One helper per test. start() and the tests call runAll or runUntil on it after each action,
     * so queued work has run before anything is asserted.
     */
    private final Services services = new Services();
    private LocalServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is cleared first. Otherwise a playlist set by an
        // earlier test would decide what the activity shows.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Cache names are a playlist id plus ".cache". "test" is the id startWith gives its
        // playlist, and R.string.playlist_id names the shipped one, so both are registered before
        // any activity starts.
        AudioCacheService.registerCache("test.cache", null);
        AudioCacheService.registerCache(app.getString(R.string.playlist_id) + ".cache", null);
        server = new LocalServer();
        // The cache is read only by aTapDownloadsTheTrack, for its directory.
        cache = services.cacheService();
    }

    @After
    public void tearDown() {
        // Closing releases any slow response still held back and then stops the server, so no
        // handler thread stays blocked past the test.
        server.close();
    }

    static AudioplayerActivity start(Services services) {
        // setup() takes the activity through creation, start, resume and becoming visible, so the
        // grid is laid out before runAll lets the work begun on creation finish.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        services.runAll();
        return activity;
    }

    static List<String> shownTitles(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        List<String> titles = new ArrayList<>();
        // Only attached child views count, so the list holds the titles of laid-out cells in grid
        // order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private static View cell(AudioplayerActivity activity, int position) {
        // findViewByPosition gives null for a position that is not laid out, so callers of cell
        // and statusShown must pass a position on screen.
        return ((RecyclerView) activity.findViewById(R.id.track_grid)).getLayoutManager().findViewByPosition(position);
    }

    private static String statusShown(AudioplayerActivity activity, int position) {
        return ((TextView) cell(activity, position).findViewById(R.id.track_status)).getText().toString();
    }

    private AudioplayerActivity startWith(String... urls) {
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // For two URLs the titles are "Track 0" and "Track 1". The long-tap test expects
            // these, not the tag's title, in the info dialog.
            titles[i] = "Track " + i;
        }
        // The same titles array fills all three arrays after the URLs. The id "test" matches the
        // "test.cache" registered in setUp.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(urls, titles, titles, titles).build());
        return start(services);
    }

    private static byte[] tagged(String title, String artist, String album, int genre) {
        // The body is 3000 bytes from AudioCacheServiceTest.audio followed by Fetcher.TAG_SIZE
        // bytes for the tag. Arrays.copyOf pads with zeros, so unused field bytes stay 0.
        byte[] file = Arrays.copyOf(AudioCacheServiceTest.audio(3000), 3000 + Fetcher.TAG_SIZE);
        int tag = 3000;
        String[] fields = {"TAG", title, artist, album};
        // Offsets follow the ID3v1 layout: "TAG" at 0, then 30-byte title, artist and album fields
        // at 3, 33 and 63 from the tag start. Each string must fit its 30 bytes.
        int[] offsets = {0, 3, 33, 63};
        for (int i = 0; i < fields.length; i++) {
            byte[] bytes = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(bytes, 0, file, tag + offsets[i], bytes.length);
        }
        // The genre is the file's last byte. Genre 13 is expected to show as "Pop" in the long-tap
        // test.
        file[file.length - 1] = (byte) genre;
        return file;
    }

    private static String dialogText(int id) {
        // Reads the latest dialog, so call it only after the info dialog has replaced the progress
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstStartShowsTheShippedPlaylistAndSavesIt() {
        // With no saved file and no current playlist, the shipped resource arrays are shown and
        // written out. That is why the status reads SAVED and PLAYLIST_FILE then exists.
        AudioplayerActivity activity = start(services);

        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), shownTitles(activity));
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
    }

    @Test
    public void theNextStartShowsTheSavedPlaylist() throws Exception {
        // A file already saved under PLAYLIST_FILE is shown instead of the shipped arrays, and the
        // status then reads FRESH rather than SAVED.
        new Playlist.PlaylistFile(PlaylistManagerTest.playlist("saved", "Kept One", "Kept Two"))
                .save(app, AudioplayerActivity.PLAYLIST_FILE);

        AudioplayerActivity activity = start(services);

        assertEquals(Arrays.asList("Kept One", "Kept Two"), shownTitles(activity));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void aTapDownloadsTheTrack() {
        AudioplayerActivity activity = startWith(server.put("one.mp3", AudioCacheServiceTest.audio(30000), "audio/mpeg"));
        // An uncached track shows READY. The tap starts the download and runAll waits it out.
        assertEquals("READY", statusShown(activity, 0));

        cell(activity, 0).performClick();
        services.runAll();

        assertEquals("DOWNLOADED", statusShown(activity, 0));
        // The cached file is named by the URL's last path segment, here "one.mp3".
        assertTrue(new File(cache.getCacheDirectory(), "one.mp3").exists());
    }

    @Test
    public void aTapDuringTheDownloadCancelsIt() {
        // putSlow holds back the second half of the 80000 bytes, so the download stays in
        // DOWNLOADING until release().
        final AudioplayerActivity activity = startWith(server.putSlow("slow.mp3", AudioCacheServiceTest.audio(80000)));
        cell(activity, 0).performClick();
        services.runUntil(() -> "DOWNLOADING".equals(statusShown(activity, 0)));

        cell(activity, 0).performClick();
        // peekNextStartedService looks at the next started service without consuming it. So this
        // waits until the cancel request from the second tap has been taken up.
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // The held response is released only after the cancel is taken up, so the server thread is
        // not left waiting, and runAll lets the download end.
        server.release();
        services.runAll();

        assertEquals("CANCELLED", statusShown(activity, 0));
    }

    @Test
    public void aLongTapShowsTheTagOfATaggedFileAndBlanksForAnUntaggedOne() {
        final AudioplayerActivity activity = startWith(
                server.put("tagged.mp3", tagged("Kendang", "Sekar Arum", "Jaranan Dor", 13), "audio/mpeg"),
                server.put("plain.mp3", AudioCacheServiceTest.audio(3000), "audio/mpeg"));

        cell(activity, 0).performLongClick();
        // The progress dialog appears at once, before the tag is fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waiting on the activity's trackInfoReady flag rather than on the services alone ensures
        // the dialog fields checked below are filled.
        services.runUntil(() -> activity.trackInfoReady);
        // The title line comes from the playlist's "Track 0", not from the tag's "Kendang".
        assertEquals("Track 0", dialogText(R.id.info_title));
        assertEquals(app.getString(R.string.track_artist, "Sekar Arum"), dialogText(R.id.info_artist));
        assertEquals(app.getString(R.string.track_album, "Jaranan Dor"), dialogText(R.id.info_album));
        assertEquals(app.getString(R.string.track_genre, "Pop"), dialogText(R.id.info_genre));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The flag is still true from the first lookup, so it is cleared by hand. Otherwise
        // runUntil would return before the second dialog is filled.
        activity.trackInfoReady = false;
        cell(activity, 1).performLongClick();
        services.runUntil(() -> activity.trackInfoReady);
        assertEquals("Track 1", dialogText(R.id.info_title));
        // An untagged file fills the same format resources with empty strings.
        assertEquals(app.getString(R.string.track_artist, ""), dialogText(R.id.info_artist));
        assertEquals(app.getString(R.string.track_genre, ""), dialogText(R.id.info_genre));
        assertEquals(app.getString(R.string.track_path, server.url("plain.mp3")), dialogText(R.id.info_path));
    }

    @Test
    public void aLongTapOnAnAddressThatDoesNotAnswerShowsAToast() throws Exception {
        String url;
        // Port 0 picks a free loopback port. Closing the socket at the end of the try leaves that
        // port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        }
        AudioplayerActivity activity = startWith(url);

        cell(activity, 0).performLongClick();
        services.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // trackInfoError keeps the URL whose lookup failed.
        assertEquals(url, activity.trackInfoError);
    }
}
