/*
 * Callback for a track's read metadata; UrlFetchTask passes null when reading fails.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

interface TrackInfoAcquiredListener {
    void onTrackInfoAcquired(AudioItem result);
}
