/*
 * Failure path for the Audio202580 screen: removes dialog 3 and shows a long error toast, leaving
 * every track info field as it was.
 */
package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class Audio202580TrackInfoErrorRunnable
    implements Runnable
{
    final Audio202580 owner;

    Audio202580TrackInfoErrorRunnable(Audio202580 audio202580)
    {
        owner = audio202580;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
