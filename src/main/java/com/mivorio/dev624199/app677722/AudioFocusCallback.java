/*
 * Callback for audio focus changes; a loss says whether playback may duck.
 */
package com.mivorio.dev624199.app677722;

public interface AudioFocusCallback {
  void onFocusGained();
  void onFocusLost(boolean shouldDuck);
}
