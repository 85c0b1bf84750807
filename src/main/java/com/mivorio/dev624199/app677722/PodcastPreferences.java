/*
 * Reads one stored string from the default preferences and turns it into a PlayerType.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player type the user chose, from the app's default preferences; STREAM until one is chosen. */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not the exact name of
        // a PlayerType constant, so only constant names may be written under this key.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
