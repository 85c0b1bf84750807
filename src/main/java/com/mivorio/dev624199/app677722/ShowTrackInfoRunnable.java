package com.mivorio.dev624199.app677722;

/**
 * Shows the info dialog with only the title and description. The other fields are blanked so an
 * earlier track's details do not remain.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio202571 this$0;
    final AudioItem val$a;


    ShowTrackInfoRunnable(Audio202571 audio202571, AudioItem audioitem)

    {

this$0 = audio202571;
val$a = audioitem;

}


    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
