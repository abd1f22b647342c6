/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and path, all other
 * track fields empty.
 */
package com.caldedex.koplojaranan;

final class AudioplayerActivity_ShowTrackRunnable implements
		Runnable {

	final AudioplayerActivity	outer;

	final AudioItem	item;

	AudioplayerActivity_ShowTrackRunnable(
			final AudioplayerActivity activity,
			final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioplayerActivity.resetTrackDetails(outer);
		// Unlike the details listener, the view is prepared here before the fields are filled and
		// trackInfoReady is set.
		AudioplayerActivity.prepareTrackView(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		AudioplayerActivity.applyTrackFields(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
