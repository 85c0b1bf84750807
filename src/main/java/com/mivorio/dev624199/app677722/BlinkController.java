/*
 * Posts a loop on the main looper that runs the tick and then reposts itself every half second
 * until stop removes it. The first tick comes one interval after start, not at once.
 */
package com.mivorio.dev624199.app677722;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second while started; the screens blink the
 * current time with it while playback is paused. Starting it again while it runs changes nothing.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Guards start, so that a second start cannot post the loop twice and double the tick rate.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }

    public void startBlinking() {
        start();
    }

    public void stopBlinking() {
        stop();
    }
}
