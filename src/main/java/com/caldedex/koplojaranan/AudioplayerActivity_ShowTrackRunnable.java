package com.caldedex.koplojaranan;

final class AudioplayerActivity_ShowTrackRunnable implements
		Runnable {

	final AudioplayerActivity	outer;

	final AudioItem	item;

	AudioplayerActivity_ShowTrackRunnable(
			final AudioplayerActivity _this,
			final AudioItem _item) {
		outer = _this;
		item = _item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioplayerActivity.resetTrackDetails(outer);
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
