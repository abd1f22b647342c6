/*
 * Robolectric tests of the playlist manager services. Requests are intents whose action is a
 * class's prefix plus "action." and a name (LOAD, EXPAND, SAVE, CANCEL), with extras under a
 * shared "...PlaylistManager.extra." key. Results come back as local broadcasts recorded by
 * Broadcasts, as the static current playlist, and as a status kept in shared preferences. Most
 * tests send a request with startService and let Services run it. The cancel test drives one
 * service object by hand to fix the order of onStartCommand and onHandleIntent. setUp clears the
 * current playlist of all three manager classes so no test sees another's result.
 */
package com.caldedex.koplojaranan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action and broadcast name below is built on this prefix, e.g. PREFIX +
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * Extra keys are spelled out here rather than read from the managers, and the same keys are
     * sent to all three manager classes.
     */
    private static final String EXTRA = "com.caldedex.koplojaranan.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1613705968_078df0bc5c_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1613705968_5c339dc678_PlaylistManager.setCurrentPlaylist(null);
        // Only these five broadcasts are recorded, so last and lastStatus can answer only for
        // them.
        broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    static Playlist playlist(String id, String... titles) {
        // Every field besides the tracks is filled, so round-trip and expansion tests can check
        // that description, artwork, author and genre survive.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title of " + id);
        builder.description = "About " + id;
        builder.artwork = "cover.png";
        builder.author = "Author";
        builder.genre = "Dangdut";
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Paths are numbered by index: titles "One" and "Two" give .../0.mp3 and .../1.mp3,
            // all typed audio/mpeg. The titles array also fills the array after the titles. With
            // no titles the playlist has no tracks, which the expansion test relies on.
            files[i] = "http://localhost:8080/" + i + ".mp3";
            types[i] = "audio/mpeg";
        }
        return builder.addTracks(files, titles, titles, types).build();
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    private Intent request(String action, String filename) {
        // An explicit intent aimed at AudioplayerPlaylistManager with no data URI. The FILENAME
        // extra may be null, as in the CANCEL request.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expandRequest(String filename) {
        Intent intent = request("EXPAND", filename);
        // The four shipped resource arrays supply the new tracks. SAVE_AFTER_EXPANDING asks for
        // the result to be written to filename too.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void run(Intent intent) {
        // The request goes through startService like a real caller, and runAll lets it be handled
        // before any assertion.
        app.startService(intent);
        services.runAll();
    }

    private String lastStatus(String broadcast) {
        // Throws NullPointerException if no broadcast of that action arrived, so a missing
        // broadcast fails the test right here.
        return broadcasts.last(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadMakesASavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistFile(playlist("saved", "One", "Two")).save(app, "saved.json");

        // The LOAD intent comes from the manager's own createLoadIntent. The loaded broadcast
        // carries the file name and the playlist id "saved".
        run(AudioplayerPlaylistManager.createLoadIntent(app, "saved.json"));

        Intent loaded = broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("One", "Two"), titles(AudioplayerPlaylistManager.getCurrentPlaylist()));
        // A playlist read from disk leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistFile(playlist("old", "One")).save(app, "old.json");
        // The file is dated two days back (172800000 ms) while MAX_AGE_MILLISECS allows one day
        // (86400000 ms). Its age exceeds the limit, so the load reports STALE.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = request("LOAD", "old.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        run(stale);
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        run(request("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A truncated JSON object, so the file exists but cannot be parsed. This gives
            // ERROR_LOADING, not NOT_FOUND.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        run(request("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty file name is answered on the ERROR broadcast, not PLAYLIST_NOT_LOADED, and
        // nothing becomes current.
        run(request("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandTakesTheArraysKeepsTheOriginalsFieldsAndSaves() {
        // The starting playlist has no tracks, so every track after expansion must come from the
        // resource arrays.
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist("shipped"));

        run(expandRequest("expanded.json"));

        assertEquals("shipped", broadcasts.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
        // Index 1 checks that paths and titles are paired by position from the arrays.
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).path);
        // Title, author and genre come from the playlist that was current before, not from the
        // resources.
        assertEquals("Title of shipped", expanded.title);
        assertEquals("Author", expanded.author);
        assertEquals("Dangdut", expanded.genre);
        assertEquals("expanded.json", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("expanded.json").exists());

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // Without a current playlist to build on, the manager broadcasts ERROR_EXPANDING.
        run(expandRequest("expanded.json"));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void saveWritesWhatLoadReadsBack() {
        Playlist saved = playlist("round", "One", "Two", "Three");
        AudioplayerPlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the current playlist to the named file and answers with PLAYLIST_SAVED
        // carrying that name.
        run(request("SAVE", "round.json"));
        assertEquals("round.json", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist means the checks below can pass only if LOAD read the file
        // back.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        run(AudioplayerPlaylistManager.createLoadIntent(app, "round.json"));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(titles(saved), titles(loaded));
        // The third track checks that path and type are kept per track, not just for the first.
        assertEquals(saved.tracks.get(2).path, loaded.tracks.get(2).path);
        assertEquals(saved.tracks.get(2).type, loaded.tracks.get(2).type);
        assertEquals(saved.description, loaded.description);
        assertEquals(saved.artwork, loaded.artwork);

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // With nothing current, SAVE reports ERROR_SAVING.
        run(request("SAVE", "round.json"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
    }

    @Test
    public void aCancelOvertakesAQueuedLoadAndExpansion() throws Exception {
        new Playlist.PlaylistFile(playlist("queued", "One")).save(app, "queued.json");
        // Built and created directly, without startService, so the test decides when each intent
        // is handled.
        AudioplayerPlaylistManager service = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        // The CANCEL goes in through onStartCommand, and the LOAD and EXPAND then go straight to
        // onHandleIntent. So the cancel is in place before either is handled, as for requests
        // still waiting in line.
        service.onStartCommand(request("CANCEL", null), 0, 1);

        service.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(app, "queued.json"));
        // Idling the main looper delivers the local broadcasts, which LocalBroadcastManager posts
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        // The cancelled load makes nothing current.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());

        Playlist original = playlist("original", "One");
        AudioplayerPlaylistManager.setCurrentPlaylist(original);
        // The same earlier cancel also stops this expansion, so here one cancel covers both
        // requests that follow it.
        service.onHandleIntent(expandRequest("queued.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
        // The playlist current before the cancelled expansion is left in place.
        assertEquals(original, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void theStatusQueriesAnswerFromTheStoredStatus() {
        // One preferences file per manager class. Each stores its status as the enum name under
        // the key "STATUS".
        String[] preferences = {"com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager",
                "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager",
                "com.caldedex.koplojaranan.Audioplayer_1613705968_5c339dc678.PlaylistManager"};
        // Nothing is stored yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.getStatus(app));
        for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            for (String name : preferences) {
                // commit writes synchronously, so the queries that follow see the new value.
                app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            }
            // Expected answers: LOADING gives loading only, EXPANDING gives loading, expanding and
            // saving, and SAVING gives saving only. So the loading and saving queries also count
            // an expansion, whatever their names.
            boolean loading = status != PlaylistStatus.SAVING;
            boolean expanding = status == PlaylistStatus.EXPANDING;
            boolean saving = status != PlaylistStatus.LOADING;
            assertEquals(status, AudioplayerPlaylistManager.getStatus(app));
            assertEquals(loading, AudioplayerPlaylistManager.isLoading(app));
            assertEquals(expanding, AudioplayerPlaylistManager.isExpanding(app));
            assertEquals(saving, AudioplayerPlaylistManager.isSavingOrExpanding(app));
            // The same answers are checked through
            // Audioplayer_1613705968_078df0bc5c_PlaylistManager's own method names.
            assertEquals(status, Audioplayer_1613705968_078df0bc5c_PlaylistManager.readStatus(app));
            assertEquals(loading, Audioplayer_1613705968_078df0bc5c_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(expanding, Audioplayer_1613705968_078df0bc5c_PlaylistManager.isExpanding(app));
            assertEquals(saving, Audioplayer_1613705968_078df0bc5c_PlaylistManager.isSavingOrExpanding(app));
            // Audioplayer_1613705968_5c339dc678_PlaylistManager's isSaving must also answer true
            // during EXPANDING.
            assertEquals(status, Audioplayer_1613705968_5c339dc678_PlaylistManager.readStatus(app));
            assertEquals(loading, Audioplayer_1613705968_5c339dc678_PlaylistManager.isLoading(app));
            assertEquals(expanding, Audioplayer_1613705968_5c339dc678_PlaylistManager.isExpanding(app));
            assertEquals(saving, Audioplayer_1613705968_5c339dc678_PlaylistManager.isSaving(app));
        }
    }

    @Test
    public void theOtherTwoManagersSaveAndLoadOnTheirOwnActions() {
        Playlist saved = playlist("twin", "One", "Two");
        // Both managers get the same playlist and save it to separate files, a.json and b.json.
        Audioplayer_1613705968_078df0bc5c_PlaylistManager.setCurrentPlaylist(saved);
        // This class gives its prefix through getBroadcastPrefix, the other through
        // getActionPrefix, and both are followed by "action.SAVE".
        app.startService(new Intent(Audioplayer_1613705968_078df0bc5c_PlaylistManager.getBroadcastPrefix() + "action.SAVE", null,
                app, Audioplayer_1613705968_078df0bc5c_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "a.json"));
        Audioplayer_1613705968_5c339dc678_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(new Intent(Audioplayer_1613705968_5c339dc678_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                app, Audioplayer_1613705968_5c339dc678_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "b.json"));
        // Both saves run before either current playlist is cleared.
        services.runAll();
        // With both current playlists cleared, the checks below can pass only through the loads.
        Audioplayer_1613705968_078df0bc5c_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1613705968_5c339dc678_PlaylistManager.setCurrentPlaylist(null);

        // Each class's createLoadIntent names its own file, and both loads run in one runAll.
        app.startService(Audioplayer_1613705968_078df0bc5c_PlaylistManager.createLoadIntent(app, "a.json"));
        app.startService(Audioplayer_1613705968_5c339dc678_PlaylistManager.createLoadIntent(app, "b.json"));
        services.runAll();

        assertEquals(titles(saved), titles(Audioplayer_1613705968_078df0bc5c_PlaylistManager.getCurrentPlaylist()));
        assertEquals("twin", Audioplayer_1613705968_5c339dc678_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(titles(saved), titles(Audioplayer_1613705968_5c339dc678_PlaylistManager.getCurrentPlaylist()));
        // As for AudioplayerPlaylistManager, a load from disk leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1613705968_5c339dc678_PlaylistManager.readStatus(app));
    }
}
