/*
 * Receives looked-up tags for one item on the Audio202582 screen, fills the outer screen's track
 * info fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev624199.app677722;

final class Audio202582TrackInfoCallback implements TrackInfoListener {
		final Audio202582 outer;
		final AudioItem item;

		Audio202582TrackInfoCallback(
				Audio202582 audio,
				AudioItem itemArg) {
			outer = audio;
			item = itemArg;
		}

		@Override
		public final void onTrackInfo(
				TrackInfo trackDetails) {
			// The fields are cleared and refilled before the dialog is shown. A null trackDetails
			// leaves artist, album and year empty instead of carrying over values from a previous
			// track.
			outer.removeDialog(3);

			// The loader and pending item are nulled first, so the screen keeps no reference to
			// the finished lookup.
			outer.trackInfoLoader = null;
			outer.pendingTrackInfoItem = null;

			outer.trackInfoTitle = item.title;

			if (trackDetails != null) {
				// Tags are copied as given, so a null field inside non-null trackDetails stays
				// null.
				outer.trackInfoArtist = trackDetails.artist;
				outer.trackInfoAlbum = trackDetails.album;
				outer.trackInfoYear = trackDetails.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}

			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;

			outer.trackInfoScrollY = 0;

			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
