/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.caldedex.koplojaranan;

import android.widget.Toast;

final class AudioplayerActivity_ErrorToastRunnable implements Runnable {

	final AudioplayerActivity	outer;

	AudioplayerActivity_ErrorToastRunnable(
			final AudioplayerActivity activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast
				.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
