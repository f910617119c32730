/*
 * Reads the player type saved under "playerType" in private preferences, or STREAM when none is
 * stored; a stored name that matches no constant makes valueOf throw.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/** The user's player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
