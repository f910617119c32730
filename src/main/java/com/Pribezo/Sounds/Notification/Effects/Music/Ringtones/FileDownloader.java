package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing a response of one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras passed back. The action CANCEL
 * stops the download of FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";

    // Time of the last CANCEL for each uri. Downloads requested until then are stopped.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    // Set when the service is stopped; the work still to do is dropped
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here, on the main thread: onHandleIntent would only reach it after the
        // download it should stop.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelled || (cancelTime != null && cancelTime >= timestamp);
    }

    // A broadcast `name` carrying the extras of `request`
    private Intent reply(String name, Intent request) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            return;
        }
        broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));

        // The download goes to a partial file, which replaces TO_PATH only when it is complete.
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        String result = "DOWNLOADED";
        String message = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                result = "ERROR";
                message = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                result = "ERROR";
                message = "Unacceptable content type " + type;
            } else {
                long total = Math.max(connection.getContentLength(), 0);
                long loaded = 0;
                long progressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        if (isCancelled(uri, timestamp)) {
                            result = "CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, count);
                        loaded += count;
                        // At most two PROGRESS broadcasts a second
                        if (System.currentTimeMillis() - progressTime >= 500) {
                            progressTime = System.currentTimeMillis();
                            broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                                    .putExtra(PREFIX + "extra.PROGRESS_BYTES", loaded)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (result.equals("DOWNLOADED") && !part.renameTo(file)) {
                    result = "ERROR";
                    message = "Unable to write " + file.getPath();
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            message = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            part.delete();
        }
        Intent broadcast = reply(result, intent);
        if (message != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
