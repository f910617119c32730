package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and saves that file. Reports SAVED, CANCELLED (the service was
 * stopped first) or ERROR with the request's extras passed back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";

    // Set when the service is stopped; the work still to do is dropped
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            // A map still registered for the file is updated, so it does not go stale; otherwise
            // the file is read, or started anew if it does not exist yet.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setFlag(key, true);
                map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(file, map);
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
