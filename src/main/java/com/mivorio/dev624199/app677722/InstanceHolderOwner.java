package com.mivorio.dev624199.app677722;

public final class InstanceHolderOwner {

  private InstanceHolderOwner() { }

  /**
   * The instance is created only when SingletonHolder is first accessed, since class
   * initialization is lazy.
   */
  static final class SingletonHolder {
    public static final InstanceHolderOwner instance = new InstanceHolderOwner();
  }

}
