/*
 * Callback that, once track details arrive, closes dialog 3, fills the activity's track fields
 * from the item and the details, and opens dialog 2.
 */
package com.caldedex.koplojaranan;

final class AudioplayerActivity_DetailsListener implements
		DetailsCallback {

	final AudioplayerActivity	outer;

	final AudioItem	item;

	AudioplayerActivity_DetailsListener(
			final AudioplayerActivity activity,
			final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onDetails(TrackDetails details) {
		outer.removeDialog(3);
		AudioplayerActivity.resetTrackDetails(outer);
		outer.trackTitle = item.title;
		// Null details still open the dialog, with artist, album and genre set blank instead of
		// keeping earlier values.
		if (details != null) {
			outer.trackArtist = details.artist;
			outer.trackAlbum = details.album;
			outer.trackGenre = details.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.path;
		AudioplayerActivity.applyTrackFields(outer);
		outer.trackInfoReady = true;
		AudioplayerActivity.prepareTrackView(outer);
		outer.showDialog(2);
	}
}
