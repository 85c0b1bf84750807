/*
 * Bridges a metadata fetch for one item back to the activity: a result goes to showTrackInfo with
 * that item, an error only updates lastBadHtml.
 */
package com.mivorio.dev624199.app677722;

/**
 * Forwards a finished lookup for one item to the activity.
 */
final class Audio202567TrackResultCallback implements MetadataFetchTask.ResultListener
{
    final Audio202567 audio;
    final AudioItem item;
    
    Audio202567TrackResultCallback(Audio202567 audio, final AudioItem item){
        this.audio = audio;
		this.item = item;
    }
    
    @Override
	public final void onResult(final LookupResult lookupResult) {
		audio.showTrackInfo(item, lookupResult);
	}
    
    @Override
	public final void onError(final String message, final int errorCode) {
		// Only these error codes keep their message.
		switch (errorCode) {
			// Any other code leaves lastBadHtml as it was.
			case -3:
			// Codes -3 and -1 share one branch; for example -2 falls through the switch and stores
			// nothing.
			case -1:
             audio.lastBadHtml = message;
				break;
		}
	}
}
