package com.mivorio.dev624199.app677722;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Never available, and every operation reports failure, so callers always move past this network.
 */
public final class NoopNetwork extends AdNetwork {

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
