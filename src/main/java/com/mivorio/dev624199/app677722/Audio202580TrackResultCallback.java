/*
 * Bridges a metadata fetch for one item back to the Audio202580 screen: results go to
 * showTrackInfo with that item, errors at most update lastBadHtml.
 */
package com.mivorio.dev624199.app677722;

final class Audio202580TrackResultCallback
    implements MetadataFetchTask.ResultListener
{
    final Audio202580 owner;
    final AudioItem item;

    Audio202580TrackResultCallback(Audio202580 audio202580, AudioItem audioitem)
    {
        owner = audio202580;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult audioresult)
    {
        // The result is passed on unchanged, paired with the item given at construction.
        owner.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the url of the bad page in owner.lastBadHtml. Every other code is
        // ignored.
        switch (code)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
