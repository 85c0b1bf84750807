/*
 * Failure path of a lookup: it removes the getting-track-info dialog and shows a toast, leaving
 * the loader fields and every track info field unchanged.
 */
package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class Audio202567TrackInfoErrorRunnable implements Runnable {
        final Audio202567 audio;
            Audio202567TrackInfoErrorRunnable(Audio202567 audio){
			this.audio = audio;
            }
			
            @Override
			public final void run() {
				// Shows a long toast in place of the info dialog.
				audio.removeDialog(Audio202567.DIALOG_GETTING_TRACK_INFO);
				Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
}
