package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio202576 outer;

    UnableToGetTrackInfoRunnable(Audio202576 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
