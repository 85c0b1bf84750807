package com.mivorio.dev624199.app677722;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio202571 this$0;


    TrackInfoErrorRunnable(Audio202571 audio202571)

    {
        this$0 = audio202571;
    }


    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
