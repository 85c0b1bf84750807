package com.mivorio.dev624199.app677722;

public final class ConfigHolderOwner {

  private ConfigHolderOwner() { }

  /**
   * The instance is created only when Holder is first accessed, since class
   * initialization is lazy.
   */
  static final class Holder {
    public static final ConfigHolderOwner INSTANCE = new ConfigHolderOwner();
  }

}
