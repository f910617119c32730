package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** The cache entries of one cache file. Smallest compiling form until issue 8 fills it. */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean flag);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void setStatus(String uri, CacheItem.Status status) {
    }

    CacheItem.Status getStatus(String uri) {
        return CacheItem.Status.NONE;
    }

    void setFlag(String uri, boolean flag) {
    }

    void setIndex(String uri, int index) {
    }

    void setStatusAt(String uri, int index, CacheItem.Status status) {
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    boolean contains(String uri) {
        return false;
    }

    boolean isCached(String uri) {
        return false;
    }

    String getPath(String uri) {
        return "";
    }

    String getKey(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    String createPath(String uri) {
        return "";
    }

    void setPath(String uri, String path) {
    }

    void mergeFrom(AudioCacheMap other) {
    }
}
