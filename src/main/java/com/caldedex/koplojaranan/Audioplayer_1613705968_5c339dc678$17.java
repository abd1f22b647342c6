package com.caldedex.koplojaranan;

final class Audioplayer_1613705968_5c339dc678$17 implements DetailsCallback {

  final Audioplayer_1613705968_5c339dc678 outer;

  final AudioItem item;

  Audioplayer_1613705968_5c339dc678$17( final Audioplayer_1613705968_5c339dc678 outer, final AudioItem item ) {
    this.outer = outer;
    this.item = item; }

  /**
   * Dialog 3 is removed and dialog 2 is shown once the info fields below are filled.
   */
  @Override
  public void onDetailsLoaded( final TrackDetails details ) {
    this.outer.removeDialog( 3 );
    this.outer.enableViews();
    this.outer.infoTitle = this.item.title;
    // With no details, artist, album and genre are blanked so values from an earlier track don't
    // show.
    if (details != null) {
      this.outer.infoArtist = details.artist;
      this.outer.infoAlbum = details.album;
      this.outer.infoGenre = details.genre; } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    this.outer.showPeriodicHelp();
    this.outer.infoDialogShown = true;
    this.outer.registerMusicControl();
    this.outer.showDialog( 2 );
  }

}
