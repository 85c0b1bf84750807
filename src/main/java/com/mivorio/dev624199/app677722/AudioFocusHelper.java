/*
 * Requests audio focus for the music stream and turns the platform's focus-change codes into calls
 * on an AudioFocusCallback. requestFocus registers this object as the listener. As a result,
 * onAudioFocusChange only fires after a request has been made.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.media.AudioManager;

/**
 * Wrapper around audio focus request.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
  AudioFocusCallback focusCallback = null;
  AudioManager audioManager;

  public AudioFocusHelper(Context context, AudioFocusCallback callback) {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    focusCallback = callback;
  }

  /** Requests any of the possible audio focus types and returns whether it was granted */
  public boolean requestFocus(final int focusType) {
    // Only a granted result returns true; any other result from requestAudioFocus returns false.
    return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType));
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // With no callback set, every focus change is dropped.
    if (focusCallback != null) {
      switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        focusCallback.onFocusGained();
        break;
      // Transient gains are ignored, so onFocusGained fires only for a permanent gain.
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
        break;
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        focusCallback.onFocusLost(false);
        break;
      // Only the can-duck loss passes true; transient and permanent losses both pass false.
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        focusCallback.onFocusLost(true);
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        focusCallback.onFocusLost(false);
        break;
      }
    }
  }

}
