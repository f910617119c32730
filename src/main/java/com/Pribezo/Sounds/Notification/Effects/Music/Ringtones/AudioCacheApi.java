package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** What the audio cache offers its clients. */
public interface AudioCacheApi {

    // Told of each status change of a cache entry
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
