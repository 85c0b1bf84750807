/*
 * Reads track metadata from an asset file descriptor on a background thread and delivers a
 * TrackInfo to a listener on the main thread. doInBackground hands the descriptors to
 * loadMetadata, and onPostExecute forwards the result unless the task was cancelled. Any read
 * failure yields TrackInfo.empty() rather than an exception.
 */
package com.mivorio.dev624199.app677722;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** ASyncTask to load track metadata */
public final class MetadataLoadTask extends AsyncTask implements TrackInfoLoader {
  private TrackInfoListener listener;

  public MetadataLoadTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected java.lang.Object doInBackground(java.lang.Object[] params) {
    return loadMetadata((AssetFileDescriptor[])params);
  }

  @Override
  protected void onCancelled() {
    // Clearing the listener on cancel means a cancelled task never calls back.
    listener = null;
  }

  @Override
  protected void onPostExecute(Object result) {
    TrackInfo details = (TrackInfo)result;
    if (!isCancelled() && listener != null) {
      listener.onTrackInfo(details);
    }
  }

  private static TrackInfo loadMetadata(AssetFileDescriptor... afdList) {
    // Only the first descriptor is used; a null first entry goes straight to the empty result.
    if (afdList[0] != null) {
      MediaMetadataRetriever mmr = new MediaMetadataRetriever();
      try {
        AssetFileDescriptor afd = afdList[0];
        // Offset and length restrict reading to the asset's slice of the shared file descriptor.
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        // Artist falls back to album artist when the artist key is missing. Other missing keys
        // reach the builder as null.
        return new TrackInfo.Builder().title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
            .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
            .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
            .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
            .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
            .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
      } catch (IllegalArgumentException e) {
        // Both handlers log and fall through; the retriever is released in finally, then the empty
        // result is returned.
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
      }
    }

    return TrackInfo.empty();
  }

}
