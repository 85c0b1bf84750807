package com.mivorio.dev624199.app677722;

/**
 * Forwards a finished lookup for one item to the activity.
 */
final class Audio202568$16 implements DataSource.LookupListener
{
    final Audio202568 audio;
    final AudioItem item;
    
    Audio202568$16(Audio202568 audio, final AudioItem item){
        this.audio = audio;
		this.item = item;
    }
    
    @Override
	public final void onLookupComplete(final LookupResult lookupResult) {
		Audio202568.access$3000(audio, item, lookupResult);
	}
    
    @Override
	public final void onLookupError(final String message, final int errorCode) {
		// Only these error codes keep their message.
		switch (errorCode) {
			// Any other code leaves lookupErrorMessage as it was.
			case -3:
			case -1:
             audio.lookupErrorMessage = message;
				break;
		}
	}
}
