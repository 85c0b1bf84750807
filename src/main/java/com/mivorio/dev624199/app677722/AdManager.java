/*
 * Keeps a static array of ad networks and one shared fallback chain. init must run first: before
 * it the array is empty, so every request goes straight to the chain and the layout is hidden. A
 * request walks the array in order, gives each available network the chain as its listener, and
 * stops at the first whose addBanner returns true. The load, banner, attach, resume and
 * interstitial entry points all funnel into showContentAd or refresh.
 */
package com.mivorio.dev624199.app677722;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the screens' ads: the networks are tried in the fallback chain's order, and the first
 * available one puts its banner into the screen's ad layout. When none can, the layout is hidden.
 */
public final class AdManager {

  private static final FallbackChain fallbackChain = new FallbackChain();
  private static AdNetwork[] networks = new AdNetwork[0];

  private AdManager() { }

  /** Creates the networks, in the order the fallback chain dispatches to them. */
  public static void init() {
    networks = new AdNetwork[] {
        new FirstAdNetwork(), new SecondAdNetwork(), new ThirdAdNetwork(), new FourthAdNetwork(),
        new FifthAdNetwork(), new NoopNetwork(), new SeventhAdNetwork(), new EmptyNetwork(),
        new NinthAdNetwork(), new TenthAdNetwork()};
    // The chain restarts whenever the networks are rebuilt.
    fallbackChain.resetFallback();
  }

  /** Puts a banner into the layout; a null layout shows none. */
  public static void showContentAd(Activity activity, LinearLayout layout) {
    if (layout == null) return;
    for (int i = 0; i < networks.length; i++) {
      AdNetwork network = networks[i];
      if (network.isAvailable()) {
        // The listener is set before addBanner, so a failure the network reports later can still
        // reach the chain.
        network.fallbackListener = fallbackChain;
        // The array index is passed along; for example the third network gets 2.
        if (network.addBanner(activity, layout, i)) {
          layout.setVisibility(View.VISIBLE);
          return;
        }
      }
    }
    // Reached when the array is empty, no network is available, or every available one returned
    // false.
    fallbackChain.loadNextFallback(activity, layout);
    layout.setVisibility(View.GONE);
  }

  public static void loadAd(Activity activity, LinearLayout layout) {
    showContentAd(activity, layout);
  }

  public static void loadBanner(Activity activity, LinearLayout layout) {
    showContentAd(activity, layout);
  }

  public static void attachBanner(Activity activity, LinearLayout layout) {
    showContentAd(activity, layout);
  }

  /** Starts the chain again from its first network, for the next ad a screen asks for. */
  public static void refresh() {
    fallbackChain.resetFallback();
  }

  public static void resume() {
    refresh();
  }

  public static void showInterstitial() {
    refresh();
  }
}
