/*
 * Declares a key-value cache whose entries carry a CacheItem.CacheState. Values can be stored as
 * int, string or boolean, optionally with a state. Listeners added through addListener receive a
 * changed key together with its state.
 */
package com.mivorio.dev624199.app677722;

public interface CacheStore {

  CacheItem get(String aliasOrKey);
  String cacheFolder();

  interface CacheListener {
    void onChange(String key, CacheItem.CacheState state);
  }

  void addListener(CacheListener listener);

  void putInt(String key, int value);
  void putIntWithType(String key, int value, CacheItem.CacheState type);

  void putWithType(String key, CacheItem.CacheState type);

  void putString(String key, String value);

  void putBoolean(String key, boolean value);

  boolean contains(String key);

  boolean isCached(String key);

  CacheItem.CacheState getType(String key);

  String getString(String key);

  String getRaw(String key);

  String getAlias(String key);

}
