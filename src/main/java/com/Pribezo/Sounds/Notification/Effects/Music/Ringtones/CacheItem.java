package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** One entry of the audio cache. Smallest compiling form until issue 8 fills it. */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean isLocal;
    String filename;
    Status status = Status.NONE;

    static CacheItem empty() {
        return new CacheItem();
    }
}
