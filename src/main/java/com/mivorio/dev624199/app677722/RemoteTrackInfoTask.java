/*
 * Reads a track's tags with MediaMetadataRetriever on a worker thread, then hands the result to
 * the listener on the main thread unless the task was cancelled. Only the first parameter is read:
 * http and https urls go through the overload that takes a header map, and anything else is opened
 * as a local path. Any RuntimeException while opening or reading ends in the shared empty info
 * rather than a crash, and the retriever is released on every path.
 */
package com.mivorio.dev624199.app677722;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an http(s) url or a file path; the asset form is MetadataLoadTask.
 * A track that cannot be read gives TrackInfo.empty().
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {
    /**
     * Cleared by onCancelled, so a cancelled task holds no reference to the listener and delivers
     * nothing.
     */
    private TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            String path = params[0];
            if (path.startsWith("http:") || path.startsWith("https:")) {
                // The header-map overload is the one that opens a network url; the map is empty,
                // so no extra headers are sent.
                mmr.setDataSource(path, new HashMap<String, String>());
            } else {
                mmr.setDataSource(path);
            }
            // Artist falls back to the album artist tag, as in MetadataLoadTask.
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder().title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
        } catch (RuntimeException e) {
            // An unreadable source, a null path, or a call with no parameters (an out-of-bounds
            // index) all land here as runtime exceptions and fall through to the empty info below.
            e.printStackTrace();
        } finally {
            try {
                // Runs after the return value above has been built and on the failing path alike,
                // so the retriever is released in both cases.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception was caught; the successful path returns from inside the
        // try.
        return TrackInfo.empty();
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A listener passed in as null, or cleared by cancelling, means the result is dropped
        // silently.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
