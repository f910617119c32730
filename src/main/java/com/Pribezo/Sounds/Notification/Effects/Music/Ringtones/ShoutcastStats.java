package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** A stream server's statistics. Smallest compiling form until issue 5 fills it. */
class ShoutcastStats {
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;

    static ShoutcastStats empty() {
        return EMPTY;
    }

    String getServerTitle() {
        return "";
    }
}
