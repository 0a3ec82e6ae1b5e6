/*
 * Reads podcast settings from a private preferences file that only this class names.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The podcast settings kept in the app's preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES = "com.mivorio.dev601399.app707611.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored string that is not a PlayerType
        // constant name, so renaming a constant breaks values already saved.
        return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
