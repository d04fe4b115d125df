/*
 * Reads the player type the user chose, kept by enum name in the default shared preferences;
 * STREAM when nothing is stored.
 */
package com.evronor.hiphop;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player preferences kept in the app's default shared preferences. */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
