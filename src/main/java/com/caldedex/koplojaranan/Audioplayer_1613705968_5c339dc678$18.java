package com.caldedex.koplojaranan;

final class Audioplayer_1613705968_5c339dc678$18 implements Runnable {

  final AudioplayerActivity outer;

  final AudioItem item;

  Audioplayer_1613705968_5c339dc678$18( final AudioplayerActivity outer, final AudioItem item ) {
    this.outer = outer;
    this.item = item; }

  /**
   * Every info field except title and URL is left blank, then dialog 3 gives way to dialog 2.
   */
  @Override
  public void run() {
    this.outer.removeDialog( 3 );
    AudioplayerActivity.resetTrackDetails( this.outer );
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
