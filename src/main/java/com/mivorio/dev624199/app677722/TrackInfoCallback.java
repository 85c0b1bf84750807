package com.mivorio.dev624199.app677722;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio202571 this$0;
    final AudioItem val$a;


    TrackInfoCallback(Audio202571 audio202571, AudioItem audioitem)

    {

this$0 = audio202571;
val$a = audioitem;

}


    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio202571.access$5000(this$0);
        this$0.infoTitle = val$a.title;
        // With no info, the fields are cleared so details from an earlier track are not shown.
        if(trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        Audio202571.access$4800(this$0);
        // Set before showDialog so the dialog sees the flag.
        this$0.showingTrackInfo = true;
        Audio202571.access$5200(this$0);
        this$0.showDialog(2);
    }
}
