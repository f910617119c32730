package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** What the audio cache offers its clients. */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
