/*
 * Adds nothing to BlinkController; it gives the same timer a second name.
 */
package com.mivorio.dev624199.app677722;

/** The blink timer under the name Audio202567 uses; see BlinkController. */
public final class BlinkTimer extends BlinkController {

    public BlinkTimer(Runnable tick) {
        super(tick);
    }
}
