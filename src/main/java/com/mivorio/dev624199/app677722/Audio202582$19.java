package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class Audio202582$19 implements Runnable {
		final Audio202582 outer;


		Audio202582$19(Audio202582 audio) {
			outer = audio;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the toast reports that track info could not be obtained.
			outer.removeDialog(3);
			Toast.makeText(
					outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
