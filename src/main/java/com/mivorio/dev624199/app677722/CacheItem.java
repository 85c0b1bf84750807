/*
 * Holds one cache record as public fields that callers read and set directly. A lookup for an
 * unknown uri gets one shared empty item: state NONE, not cached, empty path and position 0.
 */
package com.mivorio.dev624199.app677722;

/**
 * One record of the audio cache, kept per track uri: its state, its local file, its resume position
 * and whether the file is cached.
 */
public class CacheItem
{
  /**
   * The download states of a record, and the playback states the screens give the current track.
   */
  public enum CacheState
  {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * Every caller gets this same instance, so a write to its public fields would change what every
   * later lookup for an unknown uri returns.
   */
  private static final CacheItem EMPTY = new CacheItem();

  public CacheState state = CacheState.NONE;
  // True once the file has been downloaded, false after it is deleted or found missing
  public boolean cached;
  // The local file of the track, empty if none
  public String path = "";
  // The saved resume position in milliseconds
  public int position;

  /**
   * The shared item returned for an unknown uri; it is never stored or changed.
   */
  public static CacheItem emptyItem()
  {
    return EMPTY;
  }
}
