package com.mivorio.dev624199.app677722;

final class TrackInfoFallback implements Runnable 
{
	final Audio202581 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio202581 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Here the fields are filled after
	 * prepareTrackInfoDialog.
	 */
	public final @Override void run() 
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
