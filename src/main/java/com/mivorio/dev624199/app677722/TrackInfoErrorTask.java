package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio202570 audio;

	TrackInfoErrorTask(Audio202570 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then reports the failure in a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
