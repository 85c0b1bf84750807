/*
 * Holds process-wide static references to a set of ad networks and forwards the activity's create,
 * resume and pause events to those that are non-null. As a FallbackHandler, it also picks a next
 * network when asked. Because all state is static, every instance shares the same networks and
 * fallbackIndex. loadNextFallback advances fallbackIndex and scans indices up to maxFallbackIndex
 * for a slot that can supply a network. A chosen network is flagged as a fallback, given this
 * chain as its listener, and shown in the matching view inside the host. resetFallback sends the
 * next scan back to index 1.
 */
package com.mivorio.dev624199.app677722;

import android.app.Activity;
import android.view.View;

/**
 * This class controls fallback between networks. When a network fails, this class
 * selects the next candidate network.
 */
public final class FallbackChain implements FallbackHandler {

  /**
   * Compile-time switches; with eighthEnabled false, no index in the scan can supply a network.
   */
  private static final boolean secondaryEnabled = false;
  private static final boolean eighthEnabled = false;

  /**
   * Networks stay null until created; the dispatch methods skip null entries, so an uncreated
   * network gets no lifecycle events.
   */
  private static FirstAdNetwork firstNetwork = null;
  private static SecondAdNetwork secondNetwork = null;
  private static ThirdAdNetwork thirdNetwork = null;

  private static FourthAdNetwork fourthNetwork = null;
  private static FifthAdNetwork fifthNetwork = null;
  private static SeventhAdNetwork seventhNetwork = null;
  private static NoopNetwork noopNetwork = null;
  private static EmptyNetwork emptyNetwork = null;
  private static NinthAdNetwork ninthNetwork = null;
  private static TenthAdNetwork tenthNetwork = null;


  /**
   * Position of the last fallback tried; each loadNextFallback call starts scanning one past it.
   */
  private static int fallbackIndex = 0;
  private static int slotC = -1;
  private static int slotD = -1;
  private static int slotE = -1;
  private static int slotF = -1;
  private static int slotG = 0;
  private static int slotH = -1;
  private static int slotI = -1;
  private static int slotJ = -1;
  private static int slotK = -1;
  private static int slotL = -1;
  private static int slotM = -1;
  private static int slotN = -1;
  private static int slotO = -1;
  private static int slotP = -1;
  private static int slotQ = -1;
  private static int slotR = -1;
  private static int slotS = -1;
  private static int slotT = -1;
  private static int slotU = -1;
  private static int slotV = -1;
  private static boolean fallbackActive = false;
  /**
   * Evaluates to 9 here: eighthEnabled is false, so Math.max(0, 9) is 9, and the scan covers
   * indices up to 9 inclusive.
   */
  private static final int maxFallbackIndex = Math.max((eighthEnabled ? 1 : 0), 9);

  /**
   * Forwards onCreate to each non-null network; dispatchResume and dispatchPause below follow the
   * same order.
   */
  static void dispatchCreate(Activity activity) {
    if (firstNetwork != null)
      firstNetwork.onCreate(activity);
    if (secondNetwork != null)
      secondNetwork.onCreate(activity);
    if (thirdNetwork != null)
      thirdNetwork.onCreate(activity);
    if (fourthNetwork != null)
      fourthNetwork.onCreate(activity);
    if (fifthNetwork != null)
      fifthNetwork.onCreate(activity);
    if (noopNetwork != null)
      noopNetwork.onCreate(activity);
    if (seventhNetwork != null)
      seventhNetwork.onCreate(activity);
    if (emptyNetwork != null)
      emptyNetwork.onCreate(activity);
    if (ninthNetwork != null)
      ninthNetwork.onCreate(activity);
    if (tenthNetwork != null)
      tenthNetwork.onCreate(activity);
  }

  static void noOpStart() { }

  static void dispatchResume(Activity activity) {
    if (firstNetwork != null)
      firstNetwork.onResume(activity);
    if (secondNetwork != null)
      secondNetwork.onResume(activity);
    if (thirdNetwork != null)
      thirdNetwork.onResume(activity);
    if (fourthNetwork != null)
      fourthNetwork.onResume(activity);
    if (fifthNetwork != null)
      fifthNetwork.onResume(activity);
    if (noopNetwork != null)
      noopNetwork.onResume(activity);
    if (seventhNetwork != null)
      seventhNetwork.onResume(activity);
    if (emptyNetwork != null)
      emptyNetwork.onResume(activity);
    if (ninthNetwork != null)
      ninthNetwork.onResume(activity);
    if (tenthNetwork != null)
      tenthNetwork.onResume(activity);
  }

  static void noOpStop() { }

  static void dispatchPause(Activity activity) {
    if (firstNetwork != null)
      firstNetwork.onPause(activity);
    if (secondNetwork != null)
      secondNetwork.onPause(activity);
    if (thirdNetwork != null)
      thirdNetwork.onPause(activity);
    if (fourthNetwork != null)
      fourthNetwork.onPause(activity);
    if (fifthNetwork != null)
      fifthNetwork.onPause(activity);
    if (noopNetwork != null)
      noopNetwork.onPause(activity);
    if (seventhNetwork != null)
      seventhNetwork.onPause(activity);
    if (emptyNetwork != null)
      emptyNetwork.onPause(activity);
    if (ninthNetwork != null)
      ninthNetwork.onPause(activity);
    if (tenthNetwork != null)
      tenthNetwork.onPause(activity);
  }

  static void noOpDestroy() { }

  @Override
  public void resetFallback() {
    // Sets the index to 0 so the next loadNextFallback scans again from index 1.
    fallbackIndex = 0;
  }

  @Override
  public void loadNextFallback(Activity activity, View hostView) {
    // A null host does nothing, not even advancing the index.
    if (hostView != null) {
      // The index advances even when no network is found. For example, from 0 it becomes 1, then 2
      // on the next call, so repeated calls move past slots.
      int nextIndex = fallbackIndex + 1;
      fallbackIndex = nextIndex;

      AdNetwork fallbackNetwork = null;

      // only slot 8 can supply a fallback network, and only when enabled
      for (int i = nextIndex; i <= maxFallbackIndex; i++) {
        // Slot 8 is the only one that can match, and it lazily creates and reuses fifthNetwork.
        // With eighthEnabled false, the loop finds nothing and the call only advances
        // fallbackIndex.
        if (eighthEnabled && i == 8) {
          fallbackIndex = i;
          if (fifthNetwork == null)
            fifthNetwork = new FifthAdNetwork();
          fallbackNetwork = fifthNetwork;
          break;
        }
      }

      if (fallbackNetwork != null) {
        // Marks the network so it reports its result back to this chain rather than acting as a
        // primary network.
        fallbackNetwork.fallbackListener = this;
        fallbackNetwork.isFallback = true;
      }

      if (fallbackNetwork != null) {
        // The network is shown only if the host contains a view with its ad view id; otherwise
        // nothing is displayed.
        View fallbackHost = AdViewHelper.findAdView(hostView, fallbackNetwork.getAdViewId());
        if (fallbackHost != null) {
          fallbackNetwork.showAd(activity, fallbackHost);
        }
      }
    }
  }

}
