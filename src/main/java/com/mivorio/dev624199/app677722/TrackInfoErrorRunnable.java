/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio202571 owner;


    TrackInfoErrorRunnable(Audio202571 audio202571)

    {
        owner = audio202571;
    }


    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
