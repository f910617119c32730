package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a map, registers the map under that
 * name and reports LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped first) or ERROR,
 * passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";

    // Set when the service is stopped; the work still to do is dropped
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads a map written by AudioCacheSaver.write
    static AudioCacheMap read(File file) throws IOException, JSONException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] data = new byte[(int) file.length()];
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(new JSONArray(new String(data, "UTF-8")));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = read(getFileStreamPath(filename));
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
