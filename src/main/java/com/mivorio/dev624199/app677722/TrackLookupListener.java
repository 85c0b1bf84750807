package com.mivorio.dev624199.app677722;

final class TrackLookupListener implements MetadataFetchTask.ResultListener {
	
	final Audio202570 audio;

	final AudioItem item;
	
	TrackLookupListener(Audio202570 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.onLookupResult(item, result);
	}

	@Override
	public final void onError(String url, int resultCode) {
		// Only result codes -3 and -1 record the url; all other codes are ignored.
		switch (resultCode) {
			// only these result codes keep the url
			case -3:
			case -1:
				audio.failedUrl = url;
				break;
			default:
				break;
		}				
	}

}
