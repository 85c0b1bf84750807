/*
 * Abstract base for one ad network. AdManager checks isAvailable, sets fallbackListener, then
 * calls addBanner, and a true result ends its search. The lifecycle hooks do nothing unless a
 * subclass overrides them.
 */
package com.mivorio.dev624199.app677722;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network of the fallback chain.
 */
public abstract class AdNetwork {

  /** The chain to call when this network's ad fails, so that the next network is tried. */
  FallbackHandler fallbackListener;
  /** Set when this network was chosen as a fallback for another. */
  boolean isFallback;

  /**
   * A network returning false is skipped and its listener is not set.
   */
  protected abstract boolean isAvailable();

  /** The id of the view inside a host that this network's ad goes into. */
  protected abstract int getAdViewId();

  protected abstract boolean showAd(Activity activity, View adView);

  /** Puts a banner into the container at the given index; false when none was added. */
  public abstract boolean addBanner(Activity activity, ViewGroup banner, int index);

  void onCreate(Activity activity) { }

  void onResume(Activity activity) { }

  void onPause(Activity activity) { }
}
