package com.mivorio.dev624199.app677722;

/** Marks a container of list items. */
public interface ItemContainer {
}
