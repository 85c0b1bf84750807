package com.mivorio.dev624199.app677722;

/**
 * Title and URL always come from the AudioItem, and the comment is always empty.
 */
final class TrackInfoHandler implements TrackInfoListener {
    final Audio202576 outer;
    final AudioItem audioItem;

    TrackInfoHandler(Audio202576 outer, AudioItem a) {
        this.outer = outer;
        audioItem = a;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        outer.removeDialog(3);
        Audio202576.access$5000(outer);
        outer.trackTitle = audioItem.title;
        // A null details object blanks artist, album and genre instead of failing.
        if (details != null) {
            outer.trackArtist = details.artist;
            outer.trackAlbum = details.album;
            outer.trackGenre = details.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = audioItem.url;
        Audio202576.access$4800(outer);
        outer.showingTrackInfo = true;
        Audio202576.access$5200(outer);
        outer.showDialog(2);
    }
}
