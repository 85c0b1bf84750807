/*
 * Checks ItemList's equals, hashCode and toString, setting its private items array and size by
 * reflection so that the array can hold more entries than size counts.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import org.junit.Test;

public class ItemListTest {

  /**
   * An anonymous ListItem whose only behaviour is its toString text.
   */
  private static ListItem item(final String text) {
    return new ListItem() {
      @Override
      public String toString() {
        return text;
      }
    };
  }

  /**
   * Writes the private fields "items" and "size" directly, for example size 1 over the array {a,
   * b}.
   */
  private static ItemList list(int size, ListItem... items) throws Exception {
    ItemList list = new ItemList();
    Field field = ItemList.class.getDeclaredField("items");
    field.setAccessible(true);
    field.set(list, items);
    field = ItemList.class.getDeclaredField("size");
    field.setAccessible(true);
    field.setInt(list, size);
    return list;
  }

  @Test
  public void listsEqualBySizeAndTheWholeArray() throws Exception {
    ItemList empty = new ItemList();
    // An empty new list equals a list made with 5 and has the same hash, and it is never equal to
    // null or to a String.
    assertEquals(empty, new ItemList(5));
    assertEquals(empty.hashCode(), new ItemList(5).hashCode());
    assertFalse(empty.equals(null));
    assertFalse(empty.equals("ItemList"));

    ListItem a = item("a");
    ListItem b = item("b");
    assertEquals(list(1, a, b), list(1, a, b));
    assertEquals(list(1, a, b).hashCode(), list(1, a, b).hashCode());
    assertNotEquals(list(1, a, b), list(2, a, b));
    // Entries past size still count: the lists differ only in their second entry, beyond size 1,
    // and they are not equal.
    assertNotEquals(list(1, a, b), list(1, a, item("c")));
  }

  @Test
  public void textListsTheFirstSizeEntries() throws Exception {
    assertEquals(ItemList.class.getName() + "{}", new ItemList().toString());
    // Only the first size entries are listed, as index:text, with a null entry shown as null, so
    // "c" at index 2 is left out.
    assertEquals(ItemList.class.getName() + "{0:a, 1:null}",
        list(2, item("a"), null, item("c")).toString());
  }
}
