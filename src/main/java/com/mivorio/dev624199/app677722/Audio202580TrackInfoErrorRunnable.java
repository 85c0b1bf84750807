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
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
