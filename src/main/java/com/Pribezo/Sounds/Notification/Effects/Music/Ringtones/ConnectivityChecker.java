package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** The device's network state. Smallest compiling form until issue 8 fills it. */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        return false;
    }

    static boolean isAvailable() {
        return false;
    }
}
