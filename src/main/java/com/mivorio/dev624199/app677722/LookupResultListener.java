package com.mivorio.dev624199.app677722;

final class LookupResultListener implements TrackInfoLookup.Listener {
	final Audio202581 owner;
	final AudioItem item;
	LookupResultListener(Audio202581 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	public final @Override void onResult(TrackInfoLookupResult result) 
	{
		owner.showTrackInfo(item, result);
	}
	public final @Override void onError(String html, int code) 
	{
		// Only codes -3 and -1 keep the returned HTML on the owner. All other codes are ignored.
		switch (code)
		{
		case -3: 
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
