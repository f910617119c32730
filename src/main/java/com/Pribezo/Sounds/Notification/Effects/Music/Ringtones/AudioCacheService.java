/*
 * Keeps the in-memory audio cache map for the selected cache file and coordinates the background
 * workers that download items, save maps to files, load them back and record downloads into cache
 * files that are not current. Requests come in through onStartCommand actions or the bound
 * methods; workers report back through local broadcasts to four inner receivers, which update item
 * statuses, the pending-URI set and the foreground download counter, then send AudioCache
 * broadcasts to clients. A map reaches the saver by being put in the static registry under its
 * file name before the saver starts. savingFileName and loadingFileName stop a second save or load
 * of the same file, and only results whose file name matches them are acted on. lastChangeTime,
 * raised by every status change, and lastSaveTime, taken from the start of the last finished save,
 * decide whether the cache still needs saving.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The Audio Cache itself. Keeps a cache map for the current cache file, downloads items into the cache
// and saves or loads cache files on request. Cache maps of other cache files are kept in a static registry.
public class AudioCacheService extends Service implements AudioCacheApi {

    // Cache maps by cache file name. Used to not initialize a map from file each time.
    private static Map<String, AudioCacheMap> cacheMaps;

    // BroadcastReceiver to handle FileDownloader requests
    private FileDownloaderReceiver downloaderReceiver;

    // BroadcastReceiver to handle audio cache save requests
    private AudioCacheSaverReceiver saverReceiver;

    // BroadcastReceiver to handle loader requests
    private AudioCacheLoaderReceiver loaderReceiver;

    // BroadcastReceiver to handle updater requests
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Current cache
    AudioCacheMap currentCache;

    // Set of pending download URIs
    private Set<String> pendingUris;

    // Number of requests to show the foreground download notification
    private int activeDownloads;

    // Local broadcast manager
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // Name of the file currently being saved
    private String savingFileName;

    // Name of the file currently being loaded
    private String loadingFileName;

    // Name of the file queued for loading
    private String queuedFileName = "";

    // Name of the currently selected file
    String currentFileName = "";

    // Milliseconds of last time when something changed in the current map.
    // On start it is 0, so if cache doesn't change, cache won't be saved.
    private long lastChangeTime;

    // Milliseconds of last time when the current cache was saved.
    private long lastSaveTime;

    // Milliseconds of the time when the running save started.
    private long saveStartTime;

    // Outer listener
    private AudioCacheApi.StatusListener outerStatusListener;

    // Notification manager
    private NotificationManager notificationManager;

    // Cached notification builder
    private NotificationCompat.Builder notificationBuilder;

    // Returns default cache size: 1024 elements
    static int defaultCapacity() {
        return 1024;
    }

    // Listener is notified when the map has tried to delete a cached file.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String uri, String path, boolean deleted) {
            // deleted is true when the map managed to delete the cached file.
            if (deleted) {
                // Tells clients which uri lost its cached file and where that file was, using the
                // same DELETED action that deleteItem sends.
                broadcastDeleted(uri, path);
            } else {
                // The path goes into the localized message, so clients get readable text in
                // ERROR_MESSAGE and the uri in FILE.
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Listener is notified when status changes for item
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        // Every map that has statusListener attached reports here, so any status change in the
        // current cache marks it as changed and is relayed to clients.
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Save timestamp of changes
            lastChangeTime = System.currentTimeMillis();

            // Notify clients about status changed
            Intent intent = new Intent();
            // The status is sent as its enum name, because the extra is a plain String and not the
            // enum itself.
            intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            // The in-process listener is told only after the broadcast has gone out, so it sees
            // the same change in the same order.
            if (outerStatusListener != null) {
                outerStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    // Constructor
    public AudioCacheService() {
        // Create current cache
        currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
    }

    // Registers `cache` under `filename`, or removes the registration if `cache` is null
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        // ConcurrentHashMap rejects null keys and values, which this check and the null test on
        // cache keep out.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                    return;
                }
                // A null cache unregisters the name; removing a name that was never registered
                // does nothing.
                cacheMaps.remove(filename);
            }
        }
    }

    // Returns the cache map registered under `filename`, or null
    public static AudioCacheMap getCache(String filename) {
        // Gives null for a null or empty name and before the first registerCache call has created
        // the registry.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    // Returns `true` if cache file `filename` was marked as not found
    static boolean isNotFound(Context context, String filename) {
        // Precondition: filename must not be null, because its length is read before any check. An
        // empty name always gives false.
        int length = filename.length();
        boolean notFound = false;
        if (length > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // The flag is stored under "notfound_" plus the file name in the private
                // "AudioCacheService" preferences, e.g. "songs.cache" uses the key
                // "notfound_songs.cache"; a name that was never marked reads as false.
                notFound = sharedPreferences.getBoolean("notfound_".concat(filename), false);
            }
        }
        return notFound;
    }

    // Marks cache file `filename` as not found
    private static void markNotFound(Context context, String filename) {
        // Unlike isNotFound, this tolerates a null name and ignores it, just like an empty one.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    // apply() writes to disk in the background, but the in-memory preferences
                    // change at once, so an isNotFound call right after this already returns true.
                    editor.apply();
                }
            }
        }
    }

    // Returns the part of `path` after the last path separator
    private static String fileNameOf(String path) {
        // A null path gives an empty name, so the notification text is never null.
        if (path == null) {
            return "";
        }
        // The forward slash is tried first, and the backslash only when no forward slash exists.
        // For example "/sdcard/cache/song.mp3" gives "song.mp3", "C:\\a\\b.ogg" gives "b.ogg", and
        // "song.mp3" comes back unchanged.
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            // Moves past the separator itself; a path that ends in "/" therefore gives "".
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder that holds this service, so they reach the public methods
        // of this instance directly instead of through intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create local broadcast manager
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // ConnectivityChecker's callers pass no Context
        ConnectivityChecker.context = getApplicationContext();

        // Notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id used in getNotificationBuilder; on
            // Android O and later the download notification goes to this channel.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(
                    R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: low importance, hidden on the lock screen, and no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create default cache collection if not created
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The constructor normally creates the map already; this restores a usable map if the
            // field is null or holds the shared AudioCacheMap.EMPTY instance.
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }

        // Set listener
        currentCache.statusListener = statusListener;

        // Create downloader receiver if not created
        if (downloaderReceiver == null) {
            // Each receiver is created and registered once per service instance; onDestroy
            // unregisters it and sets the field back to null.
            IntentFilter intentFilter = new IntentFilter("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Create saver receiver if not created
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name means no save is running, so startSaver can start a save for any
                // non-empty file name.
                savingFileName = "";
            }
        }

        // Create loader receiver if not created
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty name means no load is running, so loadCache can start a load for any
                // non-empty file name.
                loadingFileName = "";
            }
        }

        // Create updaterReceiver if not created
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extract action
        final String action = intent.getAction();

        // Start command
        if (action.equals("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // Just a start command
        } else if (action.equals("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {

            // Service intent: Save audio cache
            String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // A missing or empty FILENAME falls back to the selected file. If both are empty,
            // startSaver gets a null or empty name and starts nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if some
            // status changed after the last finished save started, e.g. a change at 5000 and a
            // save that started at 4000.
            if (!intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {

            // Service intent: Load audio cache
            String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE; loadCache then ignores an empty name or a file
            // that is already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);

        } else if (action.equals("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {

            // Set item
        } else if (action.equals("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {

            // Service intent: Download
            String uri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            // OVERWRITE only skips the already-cached check in downloadItem; the downloader itself
            // is always sent OVERWRITE false.
            boolean overwrite = intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            // The PendingIntent is passed to the downloader, and the DOWNLOADED handlers send it
            // when AUTOPLAY comes back true.
            PendingIntent onStart = intent.getParcelableExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            downloadItem(uri, overwrite, autoplay, onStart);

        } else if (action.equals("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {

            // Service intent: Delete
            deleteItem(intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
        }

        // Don't restart the service if the system kills it
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Request onRebind when clients bind again
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {

        // Destroy receivers
        if (downloaderReceiver != null) {
            // Unregistering first means worker results that arrive from now on are dropped,
            // including the result of the save started just below.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

		// Save if cache changed
		saveIfChanged();

		// Reset cache
        if (currentCache != null) {
            // Detaching both listeners keeps a map that is still registered from calling back into
            // a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    // Sets flag for file with `uri`
    public final void setItemFlag(String uri, boolean flag) {
        // Like the other item setters below, this does nothing once onDestroy has cleared
        // currentCache. Any status change it causes goes through statusListener.
        if (currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    // Sets index for file with `uri`
    public final void setItemIndex(String uri, int index) {
        if (currentCache != null) {
            currentCache.setIndex(uri, index);
        }
    }

    // Sets `status` for file with `uri` at `index`
    public final void setItemStatusAt(String uri, int index, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatusAt(uri, index, status);
        }
    }

    // Sets `status` for item with `uri`
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    // Saves the current cache map to `filename`
    final void saveCache(String filename) {
        // Task to save current cache
        startSaver(filename, currentCache);
    }

    // Registers `cache` under `filename` and starts the saver unless this file is already being saved
    private void startSaver(String filename, AudioCacheMap cache) {
        // Skips a null or empty name, a null map, or a file that is already being saved. A save
        // for a different file can still start, and savingFileName then tracks only that latest
        // file, so a result for the earlier one no longer matches in AudioCacheSaverReceiver.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, so it can be found under filename by
            // the time the saver runs.
            registerCache(filename, cache);
            intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            savingFileName = filename;
            // The start time, not the finish time, becomes lastSaveTime on success, so a change
            // made while the save runs still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android O and later the saver has to call
            // startForeground soon after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    // Starts loading the cache file `filename`
    final void loadCache(String filename) {
        // Do load if not already loading this file
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            // Start loader
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            loadingFileName = filename;
            // The loader reports through AudioCacheLoaderReceiver. Until a LOADED, CANCELLED or
            // error result for this name arrives there, another request for the same file is
            // ignored.
            startService(intent);

            // If file was queued it's no longer queued
            if (filename.equals(queuedFileName)) {
                // A direct load of the queued file takes the place of the queued load, so the
                // saver receivers won't start it a second time.
                queuedFileName = "";
            }
        }
    }

    // Broadcasts that `uri` was already downloaded to `path`
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        // Sent instead of DOWNLOADED when downloadItem finds the file already on disk, so clients
        // can tell that nothing was fetched.
        intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcasts that `uri` was downloaded to `path`
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcasts that `uri` was deleted from `path`
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that cache was loaded
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that cache loading or saving was cancelled
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        // One action covers both cancelled loads and cancelled saves; FILENAME is the only thing
        // that tells them apart.
        intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that general error occurred
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to "" rather than left out, so receivers that read it get an empty string
        // instead of null.
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that error with `message` occurred
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Accessors
    public final boolean download(String uri) {
        // Plain download: the cached copy is used if present, no autoplay, no callback intent.
        return downloadItem(uri, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        // Deletion is attempted only when the key is cached. Then true is returned, even if the
        // path is empty or the delete later fails.
        if (currentCache != null && key != null && key.length() > 0 &&
                currentCache.isCached(key)) {
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                // When the cached file no longer exists, the item is reset at once and no DELETED
                // broadcast is sent; when the path is empty, nothing changes but the method still
                // returns true.
                File file = new File(path);
                if (file.exists()) {
                    // The file is deleted asynchronously, so the item keeps its flag and status
                    // until the callback reports success.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // currentCache is read when the callback runs, not when the delete
                                // starts, so the reset goes to whichever map is current at that
                                // time.
                                currentCache.setFlag(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    currentCache.setFlag(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            // With no map a fresh CacheItem.empty() comes back instead of null, so callers can
            // read fields without a null check.
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (currentCache != null) {
            // Paths, keys and the cache directory all fall back to "" when there is no current
            // map.
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getItemKey(String key) {
        if (currentCache != null) {
            return currentCache.getKey(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    // Sets the cached resume position of the item with `uri`, if the map has that item
    public final void setPosition(String uri, int position) {
        if (currentCache != null) {
            // Setting the field directly bypasses statusListener, so a position change alone
            // leaves lastChangeTime as it is and does not mark the cache as unsaved.
            currentCache.getItem(uri).position = position;
        }
    }

    // Closes the cache file `filename`. Its map stays registered, as the saver started just before
    // reads it from there, but no longer calls back into this service.
    final void closeCache(String filename) {
        // Does nothing if no map is registered under filename, including when filename is null or
        // empty.
        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
    }

    // Path of a cached file, given the file name a CacheItem holds
    public final String getFilePath(String filename) {
        // The result is built with java.io.File, so a name that holds separators resolves inside
        // the cache directory.
        return new File(getCacheDirectory(), filename).getPath();
    }

    // Merges the current map into the one registered for `filename`, makes it current
    // and deletes the file `filename`
    final boolean mergeCache(String filename) {
        // Runs only for a non-empty name that is not the selected file and only when a map for it
        // is registered; otherwise nothing changes and false comes back.
        boolean merged = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                if (cache != null) {
                    // The loaded map takes over both listeners before it becomes current, so its
                    // later changes and deletions reach this service.
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    if (cache != currentCache && currentCache != null) {
                        // The current map's entries are merged into the loaded map, and the loaded
                        // map then replaces it.
                        cache.mergeFrom(currentCache);
                    }
                    currentCache = cache;
                    // The merged map is registered under the selected file name, so the next save
                    // of the selected file writes the merged contents.
                    registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete result is not checked.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                        }
                    }).execute(path);
                }
                // Marking the file as not found makes isNotFound report true for this name from
                // now on.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    // The merged file's name leaves the registry, so a later getCache for it
                    // returns null and switchToCache would create and load a fresh map.
                    cacheMaps.remove(filename);
                }
                merged = true;
            }
        }
        return merged;
    }

    // Makes the map registered for `filename` current, creating and loading a new one if none is registered
    final void switchToCache(String filename, boolean cacheMerge) {
        // A registered map is reused without reading its file again; only an unknown name triggers
        // a load.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            currentCache.statusListener = statusListener;
            // The new empty map is registered and made current before the load starts, so items
            // requested in the meantime go into it.
            registerCache(filename, currentCache);
            // The loader's LOADED result arrives later through AudioCacheLoaderReceiver, by which
            // time currentFileName below already equals filename.
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // With cacheMerge the outgoing map's entries are kept; without it, an already
            // registered target map simply replaces the current one.
            if (cacheMerge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set last, so downloads started from now on are stamped with the new file name in
        // AUDIO_CACHE_FILENAME.
        currentFileName = filename;
    }

    // Saves the current cache if it has unsaved changes
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // The save goes to the selected file; if no file is selected, startSaver starts
            // nothing.
            startSaver(currentFileName, currentCache);
        }
    }

    // Returns `true` if current audio cache has unsaved changes
    private boolean hasUnsavedChanges() {
        // Both stamps start at 0, so a fresh service reports no unsaved changes until some status
        // changes. Example: a change at 5000 with a save started at 4000 gives true; a save
        // started at 6000 gives false.
        return lastChangeTime > lastSaveTime;
    }

    // Notifications
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused, and setContentText and setProgress change it in
        // place, so values from the last update carry into the next notification built from it.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // Every call raises the counter by one, and finishDownload lowers it. All downloads share
        // one notification id, so a later startForeground replaces the shown notification instead
        // of adding one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            // Created lazily; removePendingUri sets it back to null when it empties, so isPending
            // must handle a null set.
            pendingUris = new android.support.v4.util.ArraySet<>();
        }
        pendingUris.add(uri);
    }

    private void removePendingUri(String uri) {
        if (pendingUris != null) {
            pendingUris.remove(uri);
            if (pendingUris.isEmpty()) {
                // With the set gone, isPending is false for every uri until addPendingUri runs
                // again.
                pendingUris = null;
            }
        }
    }

    final boolean isPending(String uri) {
        // A null uri is never pending, so downloadItem goes on and fails its own uri check.
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    private void finishDownload() {
        // The counter is clamped at zero, so an extra finish cannot make it negative. For example,
        // two downloads raise it to 2: the first result lowers it to 1 and the notification stays;
        // the second lowers it to 0, which starts a save if anything changed and removes the
        // notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent onStart) {
        // A uri that is already pending returns true with no new notification and no change to the
        // counter; the running download serves both requests.
        if (isPending(uri)) {
            return true;
        } else {
            // Runs before the cache and connectivity checks. Every call whose uri is not pending
            // raises activeDownloads by one; a call that starts no downloader lowers it again.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
        }
        if (currentCache != null && uri != null && uri.length() > 0) {
            // The cached copy is used only if the file is still on disk; a cached item whose file
            // is gone goes on to be downloaded again.
            if (!overwrite && currentCache.isCached(uri)) {
                String path = currentCache.getPath(uri);
                if (new File(path).exists()) {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    // No downloader starts here, so the counter raised above is lowered again
                    // straight away.
                    finishDownload();
                    return true;
                }
            }
            // A null map, a null or empty uri, or no connectivity all end below with the counter
            // lowered and false returned.
            if (ConnectivityChecker.isAvailable()) {
                // The item is QUEUED before the downloader starts, which also marks the cache as
                // changed through statusListener.
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                File directory = new File(currentCache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not a
                // failure test here.
                directory.mkdirs();
                // A fresh path is created and stored before it is read back for TO_PATH, so the
                // map and the downloader agree on the target file.
                String path = currentCache.createPath(uri);
                currentCache.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                // The name of the selected file travels with the download and comes back in every
                // result, so the receiver can tell results for the current file from those for a
                // file that has been switched away from.
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (onStart != null) {
                    intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", onStart);
                }
                // The caller's overwrite value is not passed on; it only decides whether the
                // cached-file check above is skipped.
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The uri becomes pending only after the downloader has been started, so a
                // repeated request from then on returns early at the top.
                addPendingUri(uri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    // Receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            final String action = intent.getAction();

            // If name of the cache file differs from current name, this download broadcast
            // belongs to another cache file.
            final String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or when the selected file changed after the download
            // started.
            boolean isCurrent = filename != null && filename.equals(currentFileName);

            if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // If requested file is in current cache then this download is or may be in progress
                String uri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // A result also counts when the uri is present in the current map, even if it was
                // started for another cache file.
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {

                    // Status of DOWNLOADING uri
                    String path = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // The uri is added to the pending set even if this service instance did not
                    // start the download, so a later downloadItem call for it returns early.
                    addPendingUri(uri);

                    // Notify UI
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                    broadcast.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Get uri from which download was made
                final String fromUri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // If requested file is in current cache then this download is or may be in progress
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The flag is set before the status, so anything that reacts to the
                        // DOWNLOADED status change already sees the item flagged.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onStart = intent.getParcelableExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (onStart != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download result
                                    // stands either way.
                                    onStart.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before removePendingUri, because after the removal isPending
                        // would always be false for this uri.
                        boolean unregister = isCurrent || isPending(fromUri);
                        removePendingUri(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // Only a download this service counted is finished, so the counter drops
                        // once per download it started.
                        if (unregister) {
                            finishDownload();
                        }
                    }

                    // Save changes to non-current cache files
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent saverIntent = new Intent(
                                    "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every extra of the downloader's result also forwards
                                // AUTOPLAY and AUTOPLAY_INTENT to the updater.
                                saverIntent.putExtras(intent.getExtras());
                            }
                            saverIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
                            saverIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                            saverIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
                            // The updater runs as a foreground service and reports back through
                            // AudioCacheUpdaterReceiver using the KEY and PATH extras set here.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                        }
                    }
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Change status progress percentage
                String uri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {

                    // Total and downloaded bytes
                    long loaded = intent.getLongExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    // Only the file name is shown, e.g. a TO_PATH of "/files/cache/track.mp3"
                    // shows "track.mp3"; a missing path shows "".
                    String contentText = path != null ? fileNameOf(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) total, (int) loaded, false)
                            .build();
                    // Using the foreground notification's id updates the shown notification in
                    // place rather than posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Cancel status
                String uri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
                    // The item goes to CANCELLED whether or not this service counted the download;
                    // only the counter and the pending set depend on unregister.
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    boolean unregister = isCurrent || isPending(uri);
                    if (unregister) {
                        removePendingUri(uri);
                        finishDownload();
                    }
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {

                // Set error statuses for items that failed to download
                String uri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || currentCache.contains(uri))) {
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on with the uri; otherwise
                    // the generic error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(uri, message);
                    } else {
                        broadcastError();
                    }
                    boolean unregister = isCurrent || isPending(uri);
                    if (unregister) {
                        // Removing the uri from the pending set lets a later downloadItem call
                        // retry it.
                        removePendingUri(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // Start loader task if a different cache is queued
                final String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Only the file that is being saved counts; a result for any other name changes
                // nothing.
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped with the time the save started, so a change made while it ran still
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Clearing the name allows the next save of any file, including this one.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // A queued load starts only after the save finishes, whether it succeeded,
                        // was cancelled or failed.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // No lastSaveTime update here, so the changes still count as unsaved and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // As with a cancel, lastSaveTime stays as it was, so the unsaved changes are
                    // kept for the next save.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE loads merge into the selected cache and are not compared
                    // with loadingFileName or the selected file name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            // The merged contents count as a change, so the next saveIfChanged
                            // writes them under the selected file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The loaded map is found in the registry and merged with the map used
                        // while loading, so items added in the meantime are kept.
                        switchToCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marked as changed so the merged result is saved by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
					// For a merge-and-delete load a missing file is expected, so it is only marked
					// not found and no error is broadcast.
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else {
                    // An ordinary load of a missing file reports an error only if it is the load
                    // being tracked, then allows new loads.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete failures are dropped without any broadcast; other failures
                // count only for the file being loaded.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				// A download of another cache file was saved into that file
				final String fromUri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				// Results are keyed by the uri in KEY, so a result without it is ignored.
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent onStart = intent.getParcelableExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
						if (onStart != null) {
							try {
								// Autoplay for a download belonging to another cache file happens
								// here, after the updater has recorded it, instead of in
								// FileDownloaderReceiver.
								onStart.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// The uri is still pending only if the current map did not contain it, because
					// otherwise FileDownloaderReceiver already removed it and finished the
					// download; only in the pending case is the counter lowered here.
					boolean unregister = isPending(fromUri);
					if (unregister) {
						removePendingUri(fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishDownload();
					} else {
						// Clients get DOWNLOADED even when this service did not count the
						// download.
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Only a pending uri is finished, so a cancel for a download that was never
					// counted leaves the counter alone.
					boolean unregister = isPending(fromUri);
					if (unregister) {
						removePendingUri(fromUri);
						finishDownload();
					}
				}
			} else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Same as a cancel: no status or client broadcast, only the pending set and
					// counter are released.
					boolean unregister = isPending(fromUri);
					if (unregister) {
						removePendingUri(fromUri);
						finishDownload();
					}
				}
			}
		}
	}
}
