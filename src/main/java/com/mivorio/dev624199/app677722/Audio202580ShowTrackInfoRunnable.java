/*
 * Ends a lookup on the Audio202580 screen without tags: it removes dialog 3, drops trackInfoTask
 * and pendingTrackInfoItem, and reopens dialog 2 filled from the item.
 */
package com.mivorio.dev624199.app677722;

final class Audio202580ShowTrackInfoRunnable
    implements Runnable
{
    final Audio202580 owner;
    final AudioItem item;

    Audio202580ShowTrackInfoRunnable(Audio202580 audio202580, AudioItem audioitem)
    {
        owner = audio202580;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Every other field is set to
        // the empty string before populating.
        owner.removeDialog(3);
        // Both lookup references are nulled before the dialog opens, so the screen keeps nothing
        // of the finished task.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each dialog opened.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
