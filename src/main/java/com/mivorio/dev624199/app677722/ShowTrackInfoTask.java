package com.mivorio.dev624199.app677722;

final class ShowTrackInfoTask implements Runnable {
	
	final Audio202570 audio;

	final AudioItem item;
	
	ShowTrackInfoTask(Audio202570 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the lookup path, but with no details, so artist, album and year are
		// cleared.
		audio.removeDialog(3);
		audio.onTrackBrowserRowClick();
		audio.updateControls();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoComment = "";
		audio.trackInfoLocation = item.location;
		audio.applyTrackInfo();
                	audio.trackInfoRequested = true;
                	audio.showDialog(2);
	}
}
