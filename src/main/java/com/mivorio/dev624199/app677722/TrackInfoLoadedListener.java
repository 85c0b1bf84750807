package com.mivorio.dev624199.app677722;

final class TrackInfoLoadedListener implements TrackMetadataCallback 
{
	final Audio202581 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio202581 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Removes dialog 3 and then shows dialog 2. A null entry blanks the artist, album and year, so
	 * values from an earlier track do not remain.
	 */
	public final @Override void onTrackInfoLoaded(TrackMetadata entry) 
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (entry != null)
		{
			owner.trackInfoArtist = entry.artist;
			owner.trackInfoAlbum = entry.album;
			owner.trackInfoYear = entry.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
