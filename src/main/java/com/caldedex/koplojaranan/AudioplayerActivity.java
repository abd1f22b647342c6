/*
 * Shows the current playlist's tracks in a grid, each cell giving its cache status from the bound
 * AudioCacheService. Two inputs arrive in either order, the playlist through local broadcasts or
 * at once and the service through its connection; useCacheFile acts only after both are there. A
 * tap toggles a download. A long tap opens progress dialog 3 and fetches the track's ID3v1 tag.
 * The fetch result is decoded, and on the UI thread a nested listener or runnable fills the track
 * fields and swaps dialog 3 for dialog 2 or a toast. Dialog 2 reads those shared fields through
 * applyTrackFields, both when they are set and in onPrepareDialog.
 */
package com.caldedex.koplojaranan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the current playlist's tracks with their cache status. A tap
 * downloads a track or cancels its download, a long tap shows its tag.
 */
public class AudioplayerActivity extends AppCompatActivity {

    /**
     * Used both to load the saved playlist and as the file the shipped playlist is saved to.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    private static final String PLAYLIST_BROADCAST = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    private static final String PLAYLIST_EXTRA = "com.caldedex.koplojaranan.PlaylistManager.extra.";
    private static final String AUDIO_CACHE = "com.caldedex.koplojaranan.AudioCache.";

    /**
     * The standard ID3v1 genres, by the number in a tag's last byte.
     */
    private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk",
            "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae",
            "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack",
            "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
            "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass",
            "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
            "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock",
            "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American",
            "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
            "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"};

    /**
     * The fields that dialog 2 shows, set by the track-info listeners.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * Volatile because listeners may write these from a thread other than the one reading them.
     */
    volatile boolean trackInfoReady;
    volatile String trackInfoError;
    /**
     * Inflated once by prepareTrackView and reused by every later dialog 2; null until then, which
     * makes applyTrackFields skip.
     */
    private View trackView;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private Playlist playlist;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    /**
     * NOT_LOADED means no saved playlist, so the shipped one is expanded; LOADED and EXPANDED both
     * show whatever playlist is current now.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandShippedPlaylist();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * Any status change rebinds every cell, since the broadcast is not used to find the one track.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast unchecked, on the assumption that AudioCacheService hands out a
            // ServiceBinder of itself.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The playlist may have arrived first, so the cache file is picked here as well as in
            // showPlaylist.
            useCacheFile();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        grid.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        playlistFilter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        // An intent matches only if the filter has all of its categories, and the cache services
        // add CATEGORY_DEFAULT to their broadcasts.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(AUDIO_CACHE + "broadcast.STATUS_CHANGE");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        Intent cacheIntent = new Intent(AUDIO_CACHE + "action.START", null, this, AudioCacheService.class);
        // Started as well as bound, so the service can outlive this activity's unbind in
        // onDestroy.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        Playlist current = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The load result arrives later through playlistReceiver; an already current playlist is
        // shown at once.
        if (current == null) {
            startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        } else {
            showPlaylist(current);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters and unbinds exactly what onCreate registered and bound.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist was saved: the shipped one, from res/values/arrays.xml, becomes current and is
     * saved.
     */
    private void expandShippedPlaylist() {
        // An empty playlist with the shipped id and title becomes current first; the EXPAND
        // request then carries the resource ids of the track arrays.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                AudioplayerPlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The expanded playlist is written to PLAYLIST_FILE, so later starts load it instead of
        // expanding again.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist shown) {
        playlist = shown;
        tracks.clear();
        // A null playlist leaves the grid empty.
        if (shown != null) {
            tracks.addAll(shown.tracks);
        }
        useCacheFile();
        adapter.notifyDataSetChanged();
    }

    /**
     * Once both the cache service and the playlist are there, the cache file named after the
     * playlist's id becomes current.
     */
    private void useCacheFile() {
        if (cacheService != null && playlist != null) {
            // Example: a playlist with id abc uses the cache file abc.cache.
            cacheService.switchToFile(playlist.id + ".cache");
        }
    }

    private void onTrackClicked(AudioItem item) {
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getCacheItem(item.path).status;
            // QUEUED or DOWNLOADING cancels; any other status starts a download.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                cacheService.cancelDownload(item.path);
            } else {
                cacheService.download(item.path);
            }
        }
    }

    private void onTrackLongClicked(AudioItem item) {
        // The progress dialog shows before the fetch starts, so a fast result can already remove
        // it.
        showDialog(3);
        new Fetcher(new AudioplayerActivity_TrackInfoListener(this, item)).fetch(item.path);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 3 shows while the track info is fetched; dialog 2 shows the track fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id goes to the superclass.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.fetching_track_info));
            return progress;
        } else if (id == 2) {
            // The view is created before the dialog is built so the AlertDialog keeps the same
            // view that applyTrackFields writes to.
            prepareTrackView(this);
            return new AlertDialog.Builder(this).setView(trackView).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, so dialog 2 shows the fields as they are now, whatever order the
     * listeners set them in.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refills dialog 2 from the fields each time it is shown, since the dialog object is
            // created only once.
            applyTrackFields(this);
        }
    }

    /**
     * Clears every field and both flags so nothing from an earlier track survives into the next
     * one.
     */
    static void resetTrackDetails(AudioplayerActivity activity) {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = "";
        activity.trackInfoReady = false;
        activity.trackInfoError = null;
    }

    /**
     * Inflates the view of dialog 2 once.
     */
    static void prepareTrackView(AudioplayerActivity activity) {
        if (activity.trackView == null) {
            activity.trackView = activity.getLayoutInflater().inflate(R.layout.track_info, null);
        }
    }

    /**
     * Writes the track fields into the view of dialog 2, when it is there.
     */
    static void applyTrackFields(AudioplayerActivity activity) {
        // Before the first dialog 2 the view is null and nothing is written; onPrepareDialog fills
        // it later.
        View view = activity.trackView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.info_title)).setText(activity.trackTitle);
            ((TextView) view.findViewById(R.id.info_artist)).setText(activity.getString(R.string.track_artist, activity.trackArtist));
            ((TextView) view.findViewById(R.id.info_album)).setText(activity.getString(R.string.track_album, activity.trackAlbum));
            ((TextView) view.findViewById(R.id.info_genre)).setText(activity.getString(R.string.track_genre, activity.trackGenre));
            ((TextView) view.findViewById(R.id.info_comment)).setText(activity.getString(R.string.track_comment, activity.trackComment));
            ((TextView) view.findViewById(R.id.info_path)).setText(activity.getString(R.string.track_path, activity.trackPath));
        }
    }

    /**
     * On the UI thread: a toast for no info, the track without details for an untagged file, and
     * the tag's details for a tagged one.
     */
    static void showTrackInfo(final AudioplayerActivity activity, final AudioItem item, TrackInfo info) {
        Runnable show;
        // Three cases: null info ends with a toast, a null tag shows the track with blank details,
        // and a tag is decoded here before the UI runnable is posted.
        if (info == null) {
            show = new AudioplayerActivity_ErrorToastRunnable(activity);
        } else if (info.tag == null) {
            show = new AudioplayerActivity_ShowTrackRunnable(activity, item);
        } else {
            // Decoding happens on the calling thread; a null result still reaches onDetails, which
            // then blanks the details.
            final TrackDetails details = readTrackDetails(info.tag);
            show = new Runnable() {
                @Override
                public void run() {
                    new AudioplayerActivity_DetailsListener(activity, item).onDetails(details);
                }
            };
        }
        activity.runOnUiThread(show);
    }

    /**
     * The artist, album and genre of an ID3v1 tag: "TAG", title 30, artist 30, album 30, year 4,
     * comment 30 and genre 1 byte. Null when the bytes are no such tag.
     */
    static TrackDetails readTrackDetails(byte[] tag) {
        // The size and the TAG marker are checked first, so the fixed offsets below are read only
        // from a tag of the expected length.
        if (tag.length != Fetcher.TAG_SIZE || !tagText(tag, 0, 3).equals("TAG")) {
            return null;
        }
        // The mask turns the signed byte into 0 to 255. Example: byte 17 gives Rock, while byte -1
        // becomes 255, which is past the list and gives "".
        int genre = tag[127] & 0xFF;
        // Artist runs from byte 33 and album from byte 63, each 30 bytes long; the tag's title is
        // not used, since the playlist title is shown.
        return new TrackDetails(tagText(tag, 33, 30), tagText(tag, 63, 30), genre < GENRES.length ? GENRES[genre] : "");
    }

    private static String tagText(byte[] tag, int offset, int length) {
        // ISO-8859-1 maps each byte to one char, so the offsets stay exact.
        String text = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\0');
        // Cuts at the first NUL, then trims. Example: "Abc" followed by NULs or by spaces both
        // give "Abc".
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // The status stays blank until the service is connected; the connection then refreshes
            // the grid.
            holder.status.setText(cacheService != null ? cacheService.getCacheItem(item.path).status.name() : "");
            // Listeners are set on every bind because a holder is reused for other positions and
            // must act on the item bound now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTrackClicked(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onTrackLongClicked(item);
                    // Returning true consumes the long tap, so the plain click does not also fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
        }
    }

    /**
     * Forwards a fetch result to showTrackInfo.
     */
    static final class TrackInfoFetchListener implements Fetcher.FetchListener {

        final AudioplayerActivity outer;

        final AudioItem item;

        TrackInfoFetchListener( final AudioplayerActivity outer, final AudioItem item ) {
            this.outer = outer;
            this.item = item; }

        @Override
        public void onError( final String url, final int statusCode ) {
            // Only status codes -3 and -1 record the failing URL on the outer class; any other code is
            // ignored.
            if ( ( statusCode == -3 ) || ( statusCode == -1 ) ) {
                this.outer.trackInfoError = url; } }

        @Override
        public void onResult( final TrackInfo trackInfo ) {
            // showTrackInfo itself posts to the UI thread, so this may run on any thread.
            AudioplayerActivity.showTrackInfo( this.outer, this.item, trackInfo ); }

    }

    /**
     * Fills the fields from a decoded tag and replaces dialog 3 with dialog 2.
     */
    static final class TrackDetailsCallback implements DetailsCallback {

        final AudioplayerActivity outer;

        final AudioItem item;

        TrackDetailsCallback( final AudioplayerActivity outer, final AudioItem item ) {
            this.outer = outer;
            this.item = item; }

        /**
         * Dialog 3 is removed and dialog 2 is shown once the info fields below are filled.
         */
        @Override
        public void onDetails( final TrackDetails details ) {
            // removeDialog, not dismiss, so a later long tap builds a fresh progress dialog.
            this.outer.removeDialog( 3 );
            AudioplayerActivity.resetTrackDetails( this.outer );
            this.outer.trackTitle = this.item.title;
            // With no details, artist, album and genre are blanked so values from an earlier track don't
            // show.
            if (details != null) {
                this.outer.trackArtist = details.artist;
                this.outer.trackAlbum = details.album;
                this.outer.trackGenre = details.genre; } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            // On the first use the view is not yet inflated and this writes nothing; showDialog
            // below builds dialog 2, and onPrepareDialog writes the fields into it.
            AudioplayerActivity.applyTrackFields( this.outer );
            this.outer.trackInfoReady = true;
            AudioplayerActivity.prepareTrackView( this.outer );
            this.outer.showDialog( 2 );
        }

    }

    /**
     * Shows a track whose file had no tag: title and URL only.
     */
    static final class UntaggedTrackRunnable implements Runnable {

        final AudioplayerActivity outer;

        final AudioItem item;

        UntaggedTrackRunnable( final AudioplayerActivity outer, final AudioItem item ) {
            this.outer = outer;
            this.item = item; }

        /**
         * Every info field except title and URL is left blank, then dialog 3 gives way to dialog 2.
         */
        @Override
        public void run() {
            this.outer.removeDialog( 3 );
            AudioplayerActivity.resetTrackDetails( this.outer );
            // The view exists before the fields are written, so applyTrackFields fills it directly
            // even the first time.
            AudioplayerActivity.prepareTrackView( this.outer );
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            AudioplayerActivity.applyTrackFields( this.outer );
            this.outer.trackInfoReady = true;
            this.outer.showDialog( 2 );
        }

    }

    /**
     * Used when the fetch returned no info at all.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        final AudioplayerActivity outer;

        NoTrackInfoRunnable( final AudioplayerActivity outer ) {
            this.outer = outer; }

        /**
         * Closes dialog 3 and reports through a toast instead of opening dialog 2.
         */
        @Override
        public void run() {
            // Dialog 2 is not opened, so its fields keep whatever they last held.
            this.outer.removeDialog( 3 );
            Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }

    }
}
