package com.mivorio.dev624199.app677722;

final class Audio202568$18 implements Runnable {
        final Audio202568 audio;
    final AudioItem item;
        Audio202568$18(Audio202568 audio, final AudioItem item){
			this.audio = audio;
			this.item = item;
            }
			
            @Override
			public final void run() {
				// Shows dialog 2 with only title and description filled; every other field is
				// blank.
				audio.removeDialog(3);
				Audio202568.access$5000(audio);
				Audio202568.access$5200(audio);
				audio.infoTitle = item.title;
				audio.infoArtist = "";
				audio.infoAlbum = "";
				audio.infoGenre = "";
				audio.infoYear = "";
				audio.infoDescription = item.description;
				Audio202568.access$4800(audio);
				audio.trackInfoLoaded = true;
				audio.showDialog(2);
			}
		}
