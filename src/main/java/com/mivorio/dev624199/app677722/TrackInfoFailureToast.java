package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable 
{
	final Audio202581 owner;
	
	TrackInfoFailureToast(Audio202581 owner)
	{
		this.owner = owner;
	}

	/**
	 * Removes dialog 3 and shows a toast instead of opening a dialog.
	 */
	public final @Override void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
