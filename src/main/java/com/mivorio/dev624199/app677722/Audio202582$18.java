package com.mivorio.dev624199.app677722;

final class Audio202582$18 implements Runnable {
		final Audio202582 outer;
		final AudioItem item;


		Audio202582$18(
				Audio202582 audio,
				AudioItem itemArg) {
			outer = audio;
			item = itemArg;
		}


		@Override
		public final void run() {
			outer.removeDialog(3);

			outer.trackInfoLoader = null;
			outer.pendingTrackInfoItem = null;

			// This shows only the item's own title and description, with every other field blanked.

			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;

			outer.trackInfoScrollY = 0;

			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
