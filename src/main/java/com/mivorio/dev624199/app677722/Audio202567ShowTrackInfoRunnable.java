/*
 * Ends a track info lookup without tags: it removes the getting-track-info dialog, drops the
 * activity's lookup references and opens the info dialog from the item alone.
 */
package com.mivorio.dev624199.app677722;

final class Audio202567ShowTrackInfoRunnable implements Runnable {
        final Audio202567 audio;
    final AudioItem item;
        Audio202567ShowTrackInfoRunnable(Audio202567 audio, final AudioItem item){
			this.audio = audio;
			this.item = item;
            }
			
            @Override
			public final void run() {
				// Shows dialog 2 with only title and description filled; every other field is
				// blank.
				audio.removeDialog(Audio202567.DIALOG_GETTING_TRACK_INFO);
				// Both lookup references go to null before the dialog opens, so the finished
				// lookup is no longer held by the activity.
				audio.trackInfoLoader = null;
				audio.gettingTrackInfo = null;
				audio.trackInfoTitle = item.title;
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				// The scroll offset starts at 0 for every new dialog rather than keeping the last
				// track's position.
				audio.trackInfoScrollY = 0;
				audio.showingTrackInfo = true;
				audio.showDialog(Audio202567.DIALOG_TRACK_INFO);
			}
		}
