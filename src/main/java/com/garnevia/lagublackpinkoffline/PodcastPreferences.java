package com.garnevia.lagublackpinkoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The chosen playback mode, {@link PlaybackMode#STREAM} until one is chosen.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no PlaybackMode
        // constant, for instance after one is renamed.
        return PlaybackMode.valueOf(mode);
    }
}
