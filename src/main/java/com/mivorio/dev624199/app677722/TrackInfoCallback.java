/*
 * Receives the lookup result for one audio item, fills the owner's track-info fields, and shows
 * the info dialog. Tag values supply the artist, album and year, and a non-empty title replaces
 * the item's title. With no result those three fields are blanked, and the description always
 * comes from the item.
 */
package com.mivorio.dev624199.app677722;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio202571 owner;
    final AudioItem item;


    TrackInfoCallback(Audio202571 audio202571, AudioItem audioitem)

    {

owner = audio202571;
item = audioitem;

}


    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null) {
            // A title tag, when there is one, stands in for the item's title.
            if(trackinfo.title != null && trackinfo.title.length() > 0) {
                owner.trackInfoTitle = trackinfo.title;
            }
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blanked on every call, so a value from an earlier track does not stay visible.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
