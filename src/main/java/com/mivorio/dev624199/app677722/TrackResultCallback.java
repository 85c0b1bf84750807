/*
 * Passes a metadata lookup result for one item to the owner's showTrackInfo. For errors, only a
 * bad URL or a bad page is recorded, by storing the failing URL in the owner's lastBadHtml; every
 * other error code is ignored.
 */
package com.mivorio.dev624199.app677722;

final class TrackResultCallback implements MetadataFetchTask.ResultListener {
    final Audio202571 owner;
    final AudioItem item;


    TrackResultCallback(Audio202571 audio202571, AudioItem audioitem)

    {

owner = audio202571;
item = audioitem;

}


    public final void onResult(LookupResult lookupresult) {
        owner.showTrackInfo(item, lookupresult);
    }

    public final void onError(String url, int code) {
        switch(code) {
        default:
            break;

        case MetadataFetchTask.ERROR_BAD_URL: 
        case MetadataFetchTask.ERROR_BAD_PAGE: 
            owner.lastBadHtml = url;
            break;
        }
    }
}
