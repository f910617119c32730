package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files and reports
 * SAVED, CANCELLED (the service was stopped first) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";

    // Set when the service is stopped; the work still to do is dropped
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Writes `map` to `file` as the cache file format: a JSON array of the entries
    static void write(File file, AudioCacheMap map) throws IOException, JSONException {
        if (map == null) {
            throw new IOException("No cache map for " + file.getName());
        }
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    // The notification of the cache's foreground work, on AudioCacheService's channel
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "SAVED";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                write(getFileStreamPath(filename), AudioCacheService.getCache(filename));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
