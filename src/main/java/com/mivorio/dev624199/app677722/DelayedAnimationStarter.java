/*
 * Starts a stored Animation on a View when run, holding the view only weakly.
 */
package com.mivorio.dev624199.app677722;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/** Generic delayed animation starter */
final class DelayedAnimationStarter implements Runnable {
  /**
   * Weak, so a pending runnable does not keep the view alive; once the view is collected, run does
   * nothing.
   */
  private final WeakReference<View> viewRef;
  private final Animation animation;

  public DelayedAnimationStarter(View view, Animation animation) {
    viewRef = new WeakReference<>(view);
    this.animation = animation;
  }

  @Override
  public void run() {
    final View view = viewRef.get();
    final Animation animation = this.animation;
    // Views that are GONE are skipped; INVISIBLE views still get the animation started.
    if (view != null && animation != null && view.getVisibility() != View.GONE)
      view.startAnimation(animation);
  }
}
