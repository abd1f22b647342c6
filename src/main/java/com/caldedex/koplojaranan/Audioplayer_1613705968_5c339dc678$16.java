package com.caldedex.koplojaranan;

final class Audioplayer_1613705968_5c339dc678$16 implements Fetcher.FetchListener {

  final Audioplayer_1613705968_5c339dc678 outer;

  final AudioItem item;

  Audioplayer_1613705968_5c339dc678$16( final Audioplayer_1613705968_5c339dc678 outer, final AudioItem item ) {
    this.outer = outer;
    this.item = item; }

  @Override
  public void handleError( final String url, final int statusCode ) {
    // Only status codes -3 and -1 record the failing URL on the outer class; any other code is
    // ignored.
    if ( ( statusCode == -3 ) || ( statusCode == -1 ) ) {
      this.outer.failedUrl = url; } }

  @Override
  public void onFetchedTrack( final TrackInfo trackInfo ) {
    this.outer.updateAudioTrack( this.item, trackInfo ); }

}
