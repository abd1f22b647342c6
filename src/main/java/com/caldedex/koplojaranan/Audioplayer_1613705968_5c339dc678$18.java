package com.caldedex.koplojaranan;

final class Audioplayer_1613705968_5c339dc678$18 implements Runnable {

  final Audioplayer_1613705968_5c339dc678 outer;

  final AudioItem item;

  Audioplayer_1613705968_5c339dc678$18( final Audioplayer_1613705968_5c339dc678 outer, final AudioItem item ) {
    this.outer = outer;
    this.item = item; }

  /**
   * Every info field except title and URL is left blank, then dialog 3 gives way to dialog 2.
   */
  @Override
  public void run() {
    this.outer.removeDialog( 3 );
    this.outer.enableViews();
    this.outer.registerMusicControl();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    this.outer.showPeriodicHelp();
    this.outer.infoDialogShown = true;
    this.outer.showDialog( 2 );
  }

}
