package com.mivorio.dev624199.app677722;

/**
 * Fills the outer activity's track fields from the looked-up details, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio202585$17 implements TrackInfoListener {
    final Audio202585 outer;
    final AudioItem item;

    Audio202585$17(Audio202585 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        outer.removeDialog(3);
        Audio202585.access$5000(outer);
        outer.trackTitle = item.title;
        // Missing details leave the fields as empty strings rather than null.
        if (trackDetails != null) {
            outer.trackArtist = trackDetails.artist;
            outer.trackAlbum = trackDetails.album;
            outer.trackYear = trackDetails.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio202585.access$4800(outer);
        // The flag is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        Audio202585.access$5200(outer);
        outer.showDialog(2);
    }
}
