/*
 * Static settings with no stored state: two fixed answers that turn on keeping downloads and
 * starting queued ones, and a live check of external storage.
 */
package com.mivorio.dev624199.app677722;

import android.os.Environment;

/**
 * The audio cache settings. They take no Context, because the cache sync tasks read them on a
 * background thread.
 */
public final class CachePrefs
{
  private CachePrefs()
  {
  }

  /**
   * Whether downloaded files stay marked as cached while they exist on disk; when off, the sync
   * tasks clear every cached flag.
   */
  public static boolean keepDownloads()
  {
    return true;
  }

  /**
   * Whether the sync tasks start the downloads still QUEUED.
   */
  public static boolean autoDownloadQueued()
  {
    return true;
  }

  /**
   * Whether the cache folder (on external storage, see AudioCacheMap.cacheFolder) can be written.
   */
  public static boolean isStorageWritable()
  {
    // Only MEDIA_MOUNTED counts; a read-only mount or a missing or unmounted volume gives false.
    return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
  }
}
