package com.caldedex.koplojaranan;

final class Audioplayer_1613705968_5c339dc678$16 implements Fetcher.FetchListener {

  final AudioplayerActivity outer;

  final AudioItem item;

  Audioplayer_1613705968_5c339dc678$16( final AudioplayerActivity outer, final AudioItem item ) {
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
    AudioplayerActivity.showTrackInfo( this.outer, this.item, trackInfo ); }

}
