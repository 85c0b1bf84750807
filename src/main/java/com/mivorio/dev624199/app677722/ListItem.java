package com.mivorio.dev624199.app677722;

/** An entry of an ItemList. */
public interface ListItem {
}
