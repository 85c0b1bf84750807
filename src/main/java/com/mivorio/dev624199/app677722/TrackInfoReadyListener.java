package com.mivorio.dev624199.app677722;

final class TrackInfoReadyListener implements TrackInfoListener {
	
	final Audio202570 audio;

	final AudioItem item;
	
	TrackInfoReadyListener(Audio202570 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.onTrackBrowserRowClick();
		audio.trackInfoTitle = item.title;
		// Null details clear the fields, so values from an earlier track are not shown.
		if(details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoLocation = item.location;
		// Fields must be set before applyTrackInfo reads them.
		audio.applyTrackInfo();
                	audio.trackInfoRequested = true;
                	audio.updateControls();
                	audio.showDialog(2);
	}
}
