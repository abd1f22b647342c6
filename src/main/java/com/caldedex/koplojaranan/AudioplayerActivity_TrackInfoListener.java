/*
 * Fetch listener bound to one item: a result goes to the activity's showTrackInfo with that item,
 * and an error message is stored on the activity.
 */
package com.caldedex.koplojaranan;

final class AudioplayerActivity_TrackInfoListener implements Fetcher.FetchListener {

	final AudioplayerActivity	outer;

	final AudioItem	item;

	AudioplayerActivity_TrackInfoListener(
			final AudioplayerActivity activity,
			final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo info) {
		AudioplayerActivity.showTrackInfo(outer,item,info);
	}

	@Override
	public final void onError(String error, int resultCode) {
		// Only result codes -3 and -1 store the message; any other code leaves trackInfoError
		// unchanged.
		if (resultCode == -3) {
			outer.trackInfoError = error;
		} else if (resultCode == -1) {
			outer.trackInfoError = error;
		}
	}

}
