package com.mivorio.dev624199.app677722;

/**
 * Shows the info dialog with only the title and location. The other fields are blanked so an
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
        Audio202571.access$5000(this$0);
        Audio202571.access$5200(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        Audio202571.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
