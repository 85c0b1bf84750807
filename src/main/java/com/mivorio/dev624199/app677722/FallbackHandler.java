/*
 * Implementers get a reset call and a call to load the next fallback ad for an activity and its
 * host view.
 */
package com.mivorio.dev624199.app677722;

import android.app.Activity;
import android.view.View;

/**
 * Called back by an ad network whose ad failed, so that the next network can be tried.
 */
public interface FallbackHandler {

  void resetFallback();

  void loadNextFallback(Activity activity, View hostView);
}
