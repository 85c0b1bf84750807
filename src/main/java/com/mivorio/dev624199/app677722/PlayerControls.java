/*
 * Pairs the loaded track's MediaPlayer with a fixed flag for seeking; supports reports SEEK_TO
 * only when that flag is set, while seekTo forwards to the player without checking it.
 */
package com.mivorio.dev624199.app677722;

import android.media.MediaPlayer;

/**
 * The controls of the track AudioService has loaded. A live stream cannot seek, so it reports no
 * SEEK_TO.
 */
public final class PlayerControls {
    public enum Capability { SEEK_TO }

    private final MediaPlayer mediaPlayer;
    private final boolean canSeek;

    PlayerControls(MediaPlayer mediaPlayer, boolean canSeek) {
        this.mediaPlayer = mediaPlayer;
        this.canSeek = canSeek;
    }

    public boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && canSeek;
    }

    public void seekTo(int positionMs) {
        mediaPlayer.seekTo(positionMs);
    }
}
