package com.mivorio.dev624199.app677722;

/**
 * Shows the info dialog with only the title and description. The other fields are blanked so an
 * earlier track's details do not remain.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio202571 owner;
    final AudioItem item;


    ShowTrackInfoRunnable(Audio202571 audio202571, AudioItem audioitem)

    {

owner = audio202571;
item = audioitem;

}


    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
