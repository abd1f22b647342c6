package com.caldedex.koplojaranan;

import android.widget.Toast;

final class Audioplayer_1613705968_5c339dc678$19 implements Runnable {

  final AudioplayerActivity outer;

  Audioplayer_1613705968_5c339dc678$19( final AudioplayerActivity outer ) {
    this.outer = outer; }

  /**
   * Closes dialog 3 and reports through a toast instead of opening dialog 2.
   */
  @Override
  public void run() {
    this.outer.removeDialog( 3 );
    Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }

}
