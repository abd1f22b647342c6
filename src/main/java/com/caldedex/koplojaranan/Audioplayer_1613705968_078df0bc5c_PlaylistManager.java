/*
 * Runs playlist load, expand and save jobs as an IntentService, so each queued LOAD, EXPAND or
 * SAVE intent is handled one at a time on a worker thread in onHandleIntent. Each job records its
 * progress through setStatus, which keeps the value in a field and also in shared preferences,
 * where readStatus and the is* helpers can read it from outside the service. Results go out as
 * local broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist for
 * later expand and save jobs. A CANCEL intent is acted on at once in onStartCommand on the main
 * thread, which marks the file, the builder and the cancelled flag so the running job sees it.
 */
package com.caldedex.koplojaranan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613705968_078df0bc5c_PlaylistManager extends IntentService {

  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  /**
   * Static, so the playlist outlives a single service instance and is shared by all later jobs in
   * the process; only LOAD and EXPAND success paths and setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist = null;


  /**
   * The file object of the job in progress, kept in a field so a cancel on the main thread can
   * mark it CANCELLED while load runs.
   */
  private volatile Playlist.PlaylistFile playlistFile;


  /**
   * Builder of the current expand job, held in a field so onStartCommand and onDestroy can cancel
   * it.
   */
  private volatile Playlist.PlaylistBuilder expander;


  /**
   * Set by a CANCEL intent; once set, every later LOAD or EXPAND handled by this instance reports
   * a cancelled status.
   */
  private volatile boolean cancelled;


  private LocalBroadcastManager broadcaster;

  /**
   * A max age of 0 disables the staleness check in loadPlaylist, so a load started through this
   * intent accepts a file of any age.
   */
  static Intent createLoadIntent( final Context context, final String filename ) {
    Intent intent = new Intent( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.action.LOAD", null, context, Audioplayer_1613705968_078df0bc5c_PlaylistManager.class );
    intent.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename );
    intent.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
    return intent;
  }

  public Audioplayer_1613705968_078df0bc5c_PlaylistManager() {
    super( "Audioplayer_1613705968_078df0bc5c_PlaylistManager" );
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or in error, and the
   * status says which. A cancel or error reported by load leaves the status unchanged.
   */
  private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) {
    Playlist newPlaylist = null;

    this.playlistFile = new Playlist.PlaylistFile();
    if ( this.playlistFile != null ) {
      try {
        // Age is measured from before load. A modification time in the future gives a negative
        // age, which counts as stale. Example: with a max age of 86,400,000 ms, a file modified
        // 90,000,000 ms ago is stale.
        long timeNow = System.currentTimeMillis();
        this.playlistFile.load( this, filename );
        if ( !this.playlistFile.isCancelled() && !this.playlistFile.hasFailed() ) {
          long age = timeNow - this.playlistFile.timestamp;
          // a max age of zero or less accepts a playlist of any age
          if ( ( maxAgeMillis > 0 ) && ( ( age < 0 ) || ( age > maxAgeMillis ) ) ) {
            this.setStatus( PlaylistStatus.STALE );
            return newPlaylist; }
          newPlaylist = this.playlistFile.toPlaylist( this );
          this.setStatus( PlaylistStatus.FRESH );
          AudioService.onPlaylistLoaded( newPlaylist ); }
      } catch ( FileNotFoundException e ) {
        this.setStatus( PlaylistStatus.NOT_FOUND );
      } catch ( IOException e ) {
        e.printStackTrace();
        this.setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }

    return newPlaylist;
  }

  /**
   * A null playlist, null filename or empty filename fails at once with ERROR_SAVING, and the
   * error broadcast then carries no filename when it was null.
   */
  private void savePlaylist( final Playlist playlist, final String filename ) {
    if ( ( playlist == null ) || ( filename == null ) || "".equals( filename ) ) {
      this.setStatus( PlaylistStatus.ERROR_SAVING );
      this.broadcastError( filename, null );
      return; }

    this.setStatus( PlaylistStatus.SAVING );
    this.playlistFile = new Playlist.PlaylistFile( playlist );
    if ( this.playlistFile == null ) { return; }

    try {
      this.playlistFile.save( this, filename );
      this.setStatus( PlaylistStatus.SAVED );
      this.broadcastSaved( filename ); } catch ( IOException e ) {
      e.printStackTrace();
      this.setStatus( PlaylistStatus.ERROR_SAVING );
      this.broadcastError( filename, null ); }
  }

  /**
   * The status is stored before any broadcast that follows it, so a receiver that calls readStatus
   * sees the new value.
   */
  private void setStatus( final PlaylistStatus newStatus ) {
    this.status = newStatus;
    this.putStatus( "STATUS", newStatus ); }

  private void putStatus( final String key, final PlaylistStatus status ) {
    SharedPreferences prefs = this.getSharedPreferences( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager", Context.MODE_PRIVATE );
    if ( null != prefs ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( null != editor ) {
        editor.putString( key, status.name() );
        // commit writes synchronously rather than in the background, so the stored status is
        // current when this method returns.
        editor.commit(); } }
  }

  private void broadcastSaved( final String filename ) {
    Intent intent = new Intent();
    intent.setAction( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename );
    this.broadcaster.sendBroadcast( intent );
  }

  private void broadcastError( final String filename, final String playlistId ) {
    Intent intent = new Intent();
    intent.setAction( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // The broadcast takes its STATUS extra from the field, so callers set the failing status
    // before calling this.
    intent.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.STATUS", this.status.name() );
    if ( filename != null ) { intent.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename ); }
    if ( playlistId != null ) { intent.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.PLAYLIST_ID", playlistId ); }
    this.broadcaster.sendBroadcast( intent );
  }

  /**
   * The common start of every action string this class broadcasts, so a receiver can match them by
   * prefix.
   */
  public static String getBroadcastPrefix() {
    return "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() { return Audioplayer_1613705968_078df0bc5c_PlaylistManager.currentPlaylist; }

  static void setCurrentPlaylist( final Playlist currentPlaylist ) {
    Audioplayer_1613705968_078df0bc5c_PlaylistManager.currentPlaylist = currentPlaylist; }

  static PlaylistStatus readStatus( final ContextWrapper context ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager", Context.MODE_PRIVATE );
    // A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
    // valueOf throw IllegalArgumentException.
    if ( ( null != prefs ) && prefs.contains( "STATUS" ) ) { status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) ); }
    return status;
  }

  /**
   * These checks read the stored status, not the field, so code outside the service can ask
   * whether a job is running.
   */
  static boolean isExpanding( final ContextWrapper context ) {
    return readStatus( context ) == PlaylistStatus.EXPANDING; }

  static boolean isLoadingOrExpanding( final ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );
    return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ); }

  static boolean isSavingOrExpanding( final ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );
    return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ); }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance( this ); }

  @Override
  public void onDestroy() {
    // A file that is pending or running is marked cancelled unless a save is under way, so a save
    // is left to finish.
    if ( ( this.status != PlaylistStatus.SAVING ) && ( this.playlistFile != null ) && ( this.playlistFile.isPending() || this.playlistFile.isRunning() ) ) {
      this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; }
    if ( ( this.expander != null ) && ( this.expander.isRunning() || this.expander.isPending() ) ) { this.expander.cancel(); }
    super.onDestroy();
  }

  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId ) {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches the
    // running job here instead of waiting behind it in the queue.
    if ( ( intent != null ) && "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
      this.cancelled = true;
      if ( this.playlistFile != null ) { this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; }
      if ( this.expander != null ) { this.expander.cancel(); }
      this.stopSelf(); }
    // The intent is still passed on, so CANCEL is also queued and later reaches the empty branch
    // in onHandleIntent.
    return super.onStartCommand( intent, flags, startId ); }

  @Override
  protected void onHandleIntent( final Intent intent ) {
    if ( intent != null ) {
      final String action = intent.getAction();
      if ( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.action.LOAD".equals( action ) ) {
        this.setStatus( PlaylistStatus.LOADING );
        String filename = intent.getStringExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME" );
        // When the extra is absent the max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        // createLoadIntent always supplies 0 instead.
        long maxAgeMillis = intent.getLongExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L );
        if ( ( filename == null ) || "".equals( filename ) ) {
          this.setStatus( PlaylistStatus.ERROR_LOADING );
          this.broadcastError( filename, null ); }
        else {
          Playlist newPlaylist = this.loadPlaylist( filename, maxAgeMillis );
          // Cancellation is checked before the result, so even a playlist that did load is
          // reported as CANCELLED_LOADING and is not made current; AudioService.onPlaylistLoaded
          // has already been called inside loadPlaylist by then.
          if ( this.cancelled || ( this.playlistFile != null && this.playlistFile.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
            this.setStatus( PlaylistStatus.CANCELLED_LOADING );
            this.broadcastError( filename, null ); }
          else if ( newPlaylist != null ) {
            Intent broadcastLoaded = new Intent();
            broadcastLoaded.setAction( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            broadcastLoaded.addCategory( Intent.CATEGORY_DEFAULT );
            // The playlist is made current before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new one.
            Audioplayer_1613705968_078df0bc5c_PlaylistManager.currentPlaylist = newPlaylist;
            broadcastLoaded.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename );
            broadcastLoaded.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
            this.broadcaster.sendBroadcast( broadcastLoaded ); }
          else {
            Intent broadcastNotLoaded = new Intent();
            broadcastNotLoaded.setAction( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            broadcastNotLoaded.addCategory( Intent.CATEGORY_DEFAULT );
            // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING when the file reported a failure without throwing.
            broadcastNotLoaded.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.STATUS", status.name() );
            broadcastNotLoaded.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename );
            this.broadcaster.sendBroadcast( broadcastNotLoaded ); } } }
      else if ( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.action.EXPAND".equals( action ) ) {
        this.setStatus( PlaylistStatus.EXPANDING );
        final Playlist original = Audioplayer_1613705968_078df0bc5c_PlaylistManager.getCurrentPlaylist();
        if ( original != null ) {
          String playlistId = original.id,
              filename;
          Playlist expandedPlaylist = null;
          // Each resource id defaults to 0 when the extra is absent.
          int filesResId = intent.getIntExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILES_RES_ID", 0 );
          int titlesResId = intent.getIntExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.TITLES_RES_ID", 0 );
          int descriptionsResId = intent.getIntExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          int trackTypesResId = intent.getIntExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
          filename = intent.getStringExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME" );
          // A save needs the flag and a filename other than the empty string; a null filename
          // passes this test and savePlaylist then ends in ERROR_SAVING.
          boolean saveAfterExpanding = ( !"".equals( filename ) ) && ( intent.getBooleanExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
          // A cancel received before the build starts ends the job here, reporting the original
          // id.
          if ( this.cancelled ) {
            this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, original.id );
            return; }
          else if ( original != null ) {
            Resources res = this.getResources();
            if ( res != null ) {
              this.expander = new Playlist.PlaylistBuilder( original.id, original.title );
              if ( this.expander != null ) {
                String[] files = res.getStringArray( filesResId ),
                    titles = res.getStringArray( titlesResId ),
                    descriptions = res.getStringArray( descriptionsResId );
                String[] trackTypes = res.getStringArray( trackTypesResId );
                // The builder is created with only the id and title, so the other fields are
                // copied from the original here before the tracks are added.
                this.expander.description = original.description;
                this.expander.genre = original.genre;
                this.expander.author = original.author;
                this.expander.artwork = original.artwork;
                // The four arrays are passed in the same order as their extras; how they pair up
                // into tracks is up to addTracks.
                expandedPlaylist = this.expander.addTracks( files, titles, descriptions, trackTypes ).build(); } }
          }
          // A cancel during the build wins over a built result, as in the LOAD branch.
          if ( ( this.expander != null ) && this.expander.isCancelled() ) {
            this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, playlistId ); }
          else if ( expandedPlaylist != null ) {
            this.setStatus( PlaylistStatus.EXPANDED );
            AudioService.onPlaylistExpanded( expandedPlaylist );
            Intent broadcastExpanded = new Intent();
            broadcastExpanded.setAction( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            broadcastExpanded.addCategory( Intent.CATEGORY_DEFAULT );
            // As with LOAD, the expanded playlist becomes current before the broadcast goes out.
            Audioplayer_1613705968_078df0bc5c_PlaylistManager.currentPlaylist = expandedPlaylist;
            broadcastExpanded.putExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
            this.broadcaster.sendBroadcast( broadcastExpanded );
            // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or the error.
            if ( saveAfterExpanding ) { this.savePlaylist( expandedPlaylist, filename ); } }
          else {
            this.setStatus( PlaylistStatus.ERROR_EXPANDING );
            this.broadcastError( null, playlistId ); } }
        else {
          // With no current playlist there is nothing to expand, so the error carries neither
          // filename nor id.
          this.setStatus( PlaylistStatus.ERROR_EXPANDING );
          this.broadcastError( null, null ); } }
      else if ( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.action.SAVE".equals( action ) ) {
        // The playlist saved is whatever is current when this intent is handled, not when it was
        // sent.
        this.setStatus( PlaylistStatus.SAVING );
        this.savePlaylist(
            Audioplayer_1613705968_078df0bc5c_PlaylistManager.getCurrentPlaylist(),
            intent.getStringExtra( "com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME" ) ); }
      else if ( "com.caldedex.koplojaranan.Audioplayer_1613705968_078df0bc5c.PlaylistManager.action.CANCEL".equals( action ) ) {
        // cancelling is handled in onStartCommand
      }
    }
  }

}
