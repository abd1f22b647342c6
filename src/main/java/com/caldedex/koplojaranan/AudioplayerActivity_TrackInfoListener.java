package com.caldedex.koplojaranan;

final class AudioplayerActivity_TrackInfoListener implements Fetcher.FetchListener {

	final AudioplayerActivity	outer;

	final AudioItem	item;

	AudioplayerActivity_TrackInfoListener(
			final AudioplayerActivity _this,
			final AudioItem _item) {
		outer = _this;
		item = _item;
	}

	@Override
	public final void onResult(final TrackInfo info) {
		AudioplayerActivity.showTrackInfo(outer,item,info);
	}

	@Override
	public final void onError(String error, int resultCode) {
		// Only result codes -3 and -1 record the error text; any other code leaves trackInfoError
		// unchanged.
		if (resultCode == -3) {
			outer.trackInfoError = error;
		} else if (resultCode == -1) {
			outer.trackInfoError = error;
		}
	}

}
