/*
 * Compares two ints by value for callers in this package.
 */
package com.mivorio.dev624199.app677722;

final class EqualityUtils {

  private EqualityUtils() {
  }

  static boolean equal(int a, int b) {
    return a == b;
  }
}
