package com.caldedex.koplojaranan;

final class Audioplayer_1613705968_5c339dc678$17 implements DetailsCallback {

  final AudioplayerActivity outer;

  final AudioItem item;

  Audioplayer_1613705968_5c339dc678$17( final AudioplayerActivity outer, final AudioItem item ) {
    this.outer = outer;
    this.item = item; }

  /**
   * Dialog 3 is removed and dialog 2 is shown once the info fields below are filled.
   */
  @Override
  public void onDetails( final TrackDetails details ) {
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
    AudioplayerActivity.applyTrackFields( this.outer );
    this.outer.trackInfoReady = true;
    AudioplayerActivity.prepareTrackView( this.outer );
    this.outer.showDialog( 2 );
  }

}
