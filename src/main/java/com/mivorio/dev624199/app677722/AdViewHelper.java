/*
 * Static helper that looks a view up by id inside a host view; the private constructor keeps it
 * from being instantiated.
 */
package com.mivorio.dev624199.app677722;

import android.view.View;

final class AdViewHelper {

  private AdViewHelper() { }

  /** The view with the given id inside the host, or null when there is none. */
  static View findAdView(View host, int id) {
    return host.findViewById(id);
  }
}
