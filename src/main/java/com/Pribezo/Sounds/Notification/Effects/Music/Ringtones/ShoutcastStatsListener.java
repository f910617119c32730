/*
 * Callback through which parsed stream server statistics reach a listener.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

interface ShoutcastStatsListener {
    void onStatsAcquired(ShoutcastStats stats);
}
