/*
 * Array-backed container of ListItem entries with a stored capacity and size. It defines value
 * equality, hashing and a readable string form over the size and the items array.
 */
package com.mivorio.dev624199.app677722;

import java.util.Arrays;

public final class ItemList implements ItemContainer {

  private ListItem[] items;
  private int capacity;
  private int size;

  public ItemList() {
    this(10);
  }

  /**
   * Records the capacity only; the items array is not allocated here.
   */
  public ItemList(int initialCapacity) {
    super();
    capacity = initialCapacity;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!getClass().equals(o.getClass())) {
      return false;
    }

    ItemList tmp = (ItemList)o;
    // Equal when both sizes match and the arrays hold equal elements in order; two null arrays
    // also compare equal.
    return (EqualityUtils.equal(size, tmp.size) && Arrays.equals(items, tmp.items));
  }

  @Override
  public int hashCode() {
    int hash = 851;

    hash = HashUtils.hash(hash + size, items);

    return hash;
  }

  @Override
  public String toString() {
    String s = getClass().getName() + "{";
    // Prints only the first size slots, as the full class name followed by entries like {0:a,
    // 1:null}.
    for (int i = 0; i < size; ++i) {
      if (i > 0) {
        s += ", ";
      }
      final ListItem item = items[i];
      if (item == null) {
        s += i + ":null";
      } else {
        s += i + ":" + item.toString();
      }
    }

    return s + "}";
  }

}
