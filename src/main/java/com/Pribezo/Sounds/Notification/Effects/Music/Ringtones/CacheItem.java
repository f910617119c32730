package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** One entry of the audio cache: the state of one uri's download. */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String uri;
    // True while the downloaded file is in the cache directory
    boolean isLocal;
    // Name of the downloaded file in the cache directory, "" before a download
    String filename = "";
    Status status = Status.NONE;
    int index;
    // Resume position in milliseconds
    int position;

    static CacheItem empty() {
        return new CacheItem();
    }
}
