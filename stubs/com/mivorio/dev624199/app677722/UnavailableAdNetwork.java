package com.mivorio.dev624199.app677722;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the outside ad services behind FirstAdNetwork to TenthAdNetwork, which are not
 * part of this build: each is never available and shows nothing, so the fallback chain moves past it.
 */
public abstract class UnavailableAdNetwork extends AdNetwork {

  @Override
  protected boolean isAvailable() {
    return false;
  }

  @Override
  protected int getAdViewId() {
    return 0;
  }

  @Override
  protected boolean showAd(Activity activity, View adView) {
    return false;
  }

  @Override
  public boolean addBanner(Activity activity, ViewGroup banner, int index) {
    return false;
  }
}
