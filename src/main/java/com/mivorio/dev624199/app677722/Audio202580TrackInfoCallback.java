/*
 * Receives looked-up tags for one item on the Audio202580 screen, copies them into the owner's
 * track info fields with the item's own title and description, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev624199.app677722;

final class Audio202580TrackInfoCallback
    implements TrackInfoListener
{
    final Audio202580 owner;
    final AudioItem item;

    Audio202580TrackInfoCallback(Audio202580 audio202580, AudioItem audioitem)
    {
        owner = audio202580;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown with freshly filled fields.
        owner.removeDialog(3);
        // The task and pending item are dropped before the fields change, so the owner no longer
        // holds the finished lookup.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // When details are null, artist, album and year become empty strings rather than null. The
        // shoutcast field is always cleared.
        if(trackdetails != null)
        {
            // Values are copied as given: a non-null trackdetails with a null album leaves
            // trackInfoAlbum null, not empty.
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for every dialog shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
