/*
 * Bridges a metadata fetch for one item back to the Audio202582 screen: results go to
 * showTrackInfo, errors at most set lastBadHtml.
 */
package com.mivorio.dev624199.app677722;

final class Audio202582TrackResultCallback implements
		MetadataFetchTask.ResultListener {
	final Audio202582	outer;
	final AudioItem item;


	Audio202582TrackResultCallback(
			Audio202582 audio,
			AudioItem itemArg) {
				outer = audio;
				item = itemArg;
			}

	@Override
	public final void onResult(LookupResult result) {
		// The result is passed on unchanged with the item given at construction.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html,
			int code) {
		// Only codes -3 and -1 keep the url of the bad page on the outer object. All other codes are
		// ignored.
		switch (code) {
			case -3:
			case -1: {
				outer.lastBadHtml = html;
				break;
			}
			default:
				break;
		}
	}
}
