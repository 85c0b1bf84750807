/*
 * Receives the looked-up tags for one item, copies them into the activity's track info fields and
 * swaps the getting-track-info dialog for the info dialog; title and description always come from
 * the item itself.
 */
package com.mivorio.dev624199.app677722;

final class Audio202567TrackInfoCallback implements TrackInfoListener
    {
        final Audio202567 audio;
    final AudioItem item;
        Audio202567TrackInfoCallback(Audio202567 audio, final AudioItem item){
			this.audio = audio;
			this.item = item;
            }
			
            @Override
			public final void onTrackInfo(final TrackInfo trackInfo) {
				// A null trackInfo still opens dialog 2, with artist, album and year blank.
				audio.removeDialog(Audio202567.DIALOG_GETTING_TRACK_INFO);
				// The loader and pending item are cleared before the fields are filled, so the
				// activity holds nothing of the finished lookup.
				audio.trackInfoLoader = null;
				audio.gettingTrackInfo = null;
				audio.trackInfoTitle = item.title;
				if (trackInfo != null) {
					// Tag values are copied as given, so a null artist inside a non-null trackInfo
					// stays null rather than becoming empty.
					audio.trackInfoArtist = trackInfo.artist;
					audio.trackInfoAlbum = trackInfo.album;
					audio.trackInfoYear = trackInfo.year;
				}
				else {
					audio.trackInfoArtist = "";
					audio.trackInfoAlbum = "";
					audio.trackInfoYear = "";
				}
				// The stream block is blank on both paths.
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				audio.trackInfoScrollY = 0;
				audio.showingTrackInfo = true;
				audio.showDialog(Audio202567.DIALOG_TRACK_INFO);
			}
		}
