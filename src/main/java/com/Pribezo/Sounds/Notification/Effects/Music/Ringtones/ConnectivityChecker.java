package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. Its callers have no Context at hand, so AudioCacheService hands it
 * the application context when it is created; both callers run only while that service exists.
 */
final class ConnectivityChecker {
    static Context context;

    private ConnectivityChecker() {
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    // True when the active network is connected and can pass data
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    // True when the active network is available, connected or about to be
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }
}
