package com.mivorio.dev624199.app677722;

import android.widget.Toast;

/**
 * Failure path: it dismisses dialog 3 and tells the user with a long toast.
 */
final class Audio202585$19 implements Runnable {
    final Audio202585 outer;

    Audio202585$19(Audio202585 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
