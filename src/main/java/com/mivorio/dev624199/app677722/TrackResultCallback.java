package com.mivorio.dev624199.app677722;

/**
 * Passes lookup results for one item back to the Audio202571 instance it was made with.
 */
final class TrackResultCallback implements MetadataFetchTask.ResultListener {
    final Audio202571 this$0;
    final AudioItem val$a;


    TrackResultCallback(Audio202571 audio202571, AudioItem audioitem)

    {

this$0 = audio202571;
val$a = audioitem;

}


    public final void onResult(LookupResult lookupresult) {
        this$0.showTrackInfo(val$a, lookupresult);
    }

    public final void onError(String s, int i) {
        // Only statuses -3 and -1 store the message; all others are ignored.
        switch(i) {
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
