package com.mivorio.dev624199.app677722;

final class Audio202567$17 implements TrackInfoCallback
    {
        final Audio202567 audio;
    final AudioItem item;
        Audio202567$17(Audio202567 audio, final AudioItem item){
			this.audio = audio;
			this.item = item;
            }
			
            @Override
			public final void onTrackInfo(final TrackInfo trackInfo) {
				// A null trackInfo still opens dialog 2, with artist, album and genre blank.
				audio.removeDialog(3);
				Audio202567.access$5000(audio);
				audio.infoTitle = item.title;
				if (trackInfo != null) {
					audio.infoArtist = trackInfo.artist;
					audio.infoAlbum = trackInfo.album;
					audio.infoGenre = trackInfo.genre;
				}
				else {
					audio.infoArtist = "";
					audio.infoAlbum = "";
					audio.infoGenre = "";
				}
				// Year is blank on both paths.
				audio.infoYear = "";
				audio.infoDescription = item.description;
				Audio202567.access$4800(audio);
				audio.trackInfoLoaded = true;
				Audio202567.access$5200(audio);
				audio.showDialog(2);
			}
		}
