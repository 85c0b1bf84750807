/*
 * Combines a seed with an array's content hash for callers in this package.
 */
package com.mivorio.dev624199.app677722;

import java.util.Arrays;

final class HashUtils {

  private HashUtils() {
  }

  /** Combines the seed with the hash of the array's elements; a null array adds 0. */
  static int hash(int seed, Object[] values) {
    // Example: seed 1 with a null array gives 37 * 1 + 0 = 37; overflow wraps.
    return 37 * seed + Arrays.hashCode(values);
  }
}
