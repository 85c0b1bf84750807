/*
 * Has one constant, so every player type read yields STREAM.
 */
package com.mivorio.dev624199.app677722;

/**
 * How the screens play a track, as read from the preferences (PodcastPreferences.getPlayerType);
 * Audio202567 named it StreamType.
 */
public enum PlayerType {
	STREAM
}
