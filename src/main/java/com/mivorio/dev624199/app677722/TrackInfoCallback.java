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
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        // With no info, the fields are cleared so details from an earlier track are not shown.
        if(trackinfo != null) {
            // A title tag, when there is one, stands in for the item's title.
            if(trackinfo.title != null && trackinfo.title.length() > 0) {
                this$0.trackInfoTitle = trackinfo.title;
            }
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the flag.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
