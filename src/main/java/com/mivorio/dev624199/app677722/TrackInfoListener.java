/*
 * A single-method callback, package-private, so only classes in this package implement it.
 */
package com.mivorio.dev624199.app677722;

/**
 * Receives the tags a tag task read, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
