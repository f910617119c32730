package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, by uri. Holds at most `capacity` entries: adding one more
 * drops the least recently used entry and deletes its downloaded file. Its methods are called
 * from the main thread and from background tasks, so they are synchronized.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.isLocal && item.filename.length() > 0) {
                    String path = new File(getDirectory(), item.filename).getPath();
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(item.uri, path, deleted);
                    }
                }
                return true;
            }
        };
    }

    // The entry for `uri`, added if missing
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setFlag(String uri, boolean flag) {
        item(uri).isLocal = flag;
    }

    synchronized void setIndex(String uri, int index) {
        item(uri).index = index;
    }

    void setStatusAt(String uri, int index, CacheItem.Status status) {
        setIndex(uri, index);
        setStatus(uri, status);
    }

    // The entry for `key`, or an empty one that is not in the map
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.isLocal;
    }

    // Path of the file downloaded for `uri`, "" if it has none
    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    // `key` if the map has it, "" otherwise
    synchronized String getKey(String key) {
        return items.containsKey(key) ? key : "";
    }

    // The directory the downloaded files go to, on external storage
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Pribezo.Sounds.Notification.Effects.Music.Ringtones/cache").getPath();
    }

    // A path in the cache directory for the download of `uri`. The uri's hash keeps files of
    // different uris with the same last segment apart.
    String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    // Only the file name is kept: the file lies in the cache directory
    synchronized void setPath(String uri, String path) {
        item(uri).filename = new File(path).getName();
    }

    // Takes over the entries of `other`; they replace entries for the same uri
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                items.put(item.uri, item);
            }
        }
    }

    // The entries as the cache file holds them
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("filename", item.filename)
                    .put("status", item.status.name())
                    .put("local", item.isLocal)
                    .put("index", item.index)
                    .put("position", item.position));
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.item(entry.getString("uri"));
            item.filename = entry.getString("filename");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.isLocal = entry.getBoolean("local");
            item.index = entry.getInt("index");
            item.position = entry.getInt("position");
        }
        return map;
    }
}
