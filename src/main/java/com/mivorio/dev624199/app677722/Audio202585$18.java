package com.mivorio.dev624199.app677722;

/**
 * Fallback when no details are available: it shows dialog 2 with only the title and description
 * filled in.
 */
final class Audio202585$18 implements Runnable {
    final Audio202585 outer;
    final AudioItem item;

    Audio202585$18(Audio202585 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio202585.access$5000(outer);
        Audio202585.access$5200(outer);
        outer.trackTitle = item.title;
        // Empty strings, not null, for the fields that are not known.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio202585.access$4800(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
