package com.mivorio.dev624199.app677722;

/**
 * Sets the same fields as TrackInfoHandler does for null details, but calls access$5200 before
 * assigning them instead of after.
 */
final class ShowDialogRunnable implements Runnable {
    final Audio202576 outer;
    final AudioItem audioItem;

    ShowDialogRunnable(Audio202576 outer, AudioItem a) {
        this.outer = outer;
        audioItem = a;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio202576.access$5000(outer);
        Audio202576.access$5200(outer);
        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = audioItem.url;
        Audio202576.access$4800(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
