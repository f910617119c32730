/*
 * Robolectric tests that drive AudioCacheService through intents against a local HTTP server, then
 * check its broadcasts, files and cache state. serve() resets the static cache registry, fills
 * TONE with a fixed pattern, starts the server on a free port and registers a receiver that
 * records every AudioCache broadcast. When DOWNLOADED arrives, the receiver also takes a snapshot
 * of the services started so far, which is how playStarted() shows the autoplay PendingIntent was
 * sent by then. await() clears the recorded broadcasts, so each call waits for broadcasts sent
 * after the previous wait. The release latch holds /slow.mp3 halfway until a test or stop() opens
 * it.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * 40000 bytes set in serve() to i*7 cut to a byte, so a downloaded file can be compared byte
     * for byte; the server sends them as two halves of 20000.
     */
    private static final byte[] TONE = new byte[40000];

    @Rule
    public final Host host = new Host();
    /**
     * Opened once by tests that let /slow.mp3 finish and again in stop(); a latch already at zero
     * stays open, so the extra countDown has no effect.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    // The services started by the time each DOWNLOADED broadcast arrived
    private final List<Intent> startedAtDownloaded = new ArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Each test is a new process: the static cache registry starts empty.
        AudioCacheService.registerCache("audio_cache.dat", null);
        for (int i = 0; i < TONE.length; ++i) {
            TONE[i] = (byte) (i * 7);
        }
        // Port 0 lets the system choose a free port; url() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        IntentFilter filter = new IntentFilter();
        // ERROR is listed so failures are recorded too; CATEGORY_DEFAULT is added because every
        // category on a sent intent must appear in the filter for it to match.
        for (String action : new String[]{"LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith(".DOWNLOADED")) {
                    // The snapshot is taken inside the receiver, so it lists only services started
                    // no later than the DOWNLOADED broadcast's delivery.
                    startedAtDownloaded.addAll(shadowOf(host.app).getAllStartedServices());
                }
            }
        }, filter);
    }

    @After
    public void stop() {
        release.countDown();
        // The countDown before this frees a handler still blocked on /slow.mp3, so it does not sit
        // out its 10 seconds after the server stops.
        server.stop(0);
    }

    // /page.mp3 is an HTML page, /missing.mp3 a 404; /slow.mp3 holds back its second half until released
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/missing.mp3")) {
            // A length of -1 means no response body, so the client gets a bare 404 status.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/page.mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 selects chunked encoding, so the body can be written in pieces without
            // a known size; the audio answer below uses the same mode.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(TONE, 0, TONE.length / 2);
            // Flushing pushes the first half out, so the client can start reading while the second
            // half is held back.
            body.flush();
            if (path.equals("/slow.mp3")) {
                try {
                    // Waits 10 seconds at most; if no one releases the latch, the second half is
                    // still sent after that.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            body.write(TONE, TONE.length / 2, TONE.length / 2);
        }
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The PLAY PendingIntent the screen hands over for "download, then play"
    private PendingIntent playIntent() {
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        return PendingIntent.getService(host.app, 7, play, 0);
    }

    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // AUTOPLAY is true exactly when a PendingIntent is given; without one, AUTOPLAY_INTENT is
        // put as null.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        host.app.startService(intent);
    }

    // Runs the host until the AudioCache broadcast `action` arrives (10 s at most)
    private Intent await(String action) throws InterruptedException {
        Predicate<Intent> named = intent -> intent.getAction().equals(P + "AudioCache.broadcast." + action);
        host.runUntil(() -> broadcasts.stream().anyMatch(named));
        // Once any recorded broadcast matches, the first match is returned and the whole list is
        // cleared, which also drops broadcasts of other actions recorded in the meantime.
        Intent found = broadcasts.stream().filter(named).findFirst().get();
        broadcasts.clear();
        return found;
    }

    private boolean playStarted() {
        for (Intent intent : startedAtDownloaded) {
            // Both the action and the target class must match, so a PLAY sent elsewhere, or some
            // other intent to AudioService, does not count.
            if ((P + "audio.action.PLAY").equals(intent.getAction())
                    && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String read(File file) throws IOException {
        // Decodes the whole file as UTF-8; used to read the JSON cache files.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Follows one URL through the whole cache lifecycle: download with autoplay, save into the
     * shared file together with an older per-file entry, a repeat request answered from cache,
     * delete, and finally an offline request that must start nothing.
     */
    @Test
    public void screenBindsCacheWhichDownloadsPlaysAnswersFromCacheAndDeletes() throws Exception {
        File old = host.app.getFileStreamPath("Audio530568_cache.dat");
        // Before the screen launches, writes Audio530568_cache.dat holding one remote entry in
        // status NONE, in the JSON array form that the shared file is later checked for.
        Files.write(old.toPath(), ("[{\"uri\":\"http://old.example/a.mp3\",\"filename\":\"\",\"status\":\"NONE\","
                + "\"local\":false,\"index\":0,\"position\":0}]").getBytes(StandardCharsets.UTF_8));
        Audio530568 activity = host.launch(null);
        AudioCacheService service = host.service(AudioCacheService.class);
        // The activity holds the same service instance the host started, and that instance's
        // current file is the shared audio_cache.dat.
        assertSame(service, activity.audioCacheService);
        assertEquals("audio_cache.dat", service.currentFileName);
        // The old file is merged into the shared one (and deleted in the background).
        assertEquals("Audio530568_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));

        String url = url("/tone.mp3");
        // Requests the download with the PLAY PendingIntent as autoplay, then waits for the first
        // DOWNLOADED broadcast.
        send("DOWNLOAD", url, playIntent());
        Intent downloaded = await("DOWNLOADED");
        String path = service.getItemPath(url);
        // TO_PATH equals the path the service reports for the URL, and the file there matches TONE
        // byte for byte, so both halves arrived.
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isCached(url));
        // The snapshot list is the failure message, showing which services had started when PLAY
        // is missing.
        assertTrue(startedAtDownloaded.toString(), playStarted());

        // The shared file, with the old file's entry, was saved after the download.
        await("SAVED");
        // The JSON may write slashes as \/, so these are turned back before the URLs are searched
        // for.
        String shared = read(host.app.getFileStreamPath("audio_cache.dat")).replace("\\/", "/");
        assertTrue(shared, shared.contains("http://old.example/a.mp3") && shared.contains(url));
        assertFalse(old.exists());

        // Repeating the download for the same URL must answer ALREADY_IN_CACHE with the same path
        // instead of fetching again.
        send("DOWNLOAD", url, null);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Nothing to download: the download notification is not left up
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE answers DELETED with the removed path; after that, both the file and the cached
        // state are gone.
        send("DELETE", url, null);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        // Offline no download starts, and none is left showing
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send("DOWNLOAD", url, null);
        // Offline, no broadcast is awaited, so the host just runs 100 ms before checking that
        // nothing is pending.
        host.run(Duration.ofMillis(100));
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlPageOrMissingFileEndsInErrorWithNoFileLeft() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Each pair holds a path and the text that the error message must contain.
        for (String[] page : new String[][]{{"/page.mp3", "text/html"}, {"/missing.mp3", "404"}}) {
            String url = url(page[0]);
            send("DOWNLOAD", url, null);
            Intent error = await("ERROR");
            String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(page[1]));
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = url("/slow.mp3");
        // DOWNLOADING arrives while the second half is withheld, so the cancel hits a running
        // transfer.
        send("DOWNLOAD", url, null);
        await("DOWNLOADING");
        // As the screen's "cancel download" sends it
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // The cancel carries the URL, a current timestamp and the service's current cache file
        // name, as the screen sends them.
        cancel.putExtra(P + "extra.FROM_URI", url);
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        cancel.putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFileName);
        host.app.startService(cancel);
        // The cancel gets 100 ms to act before the server is released, so the download cannot
        // finish first.
        host.run(Duration.ofMillis(100));
        release.countDown();
        // Runs until the item reaches CANCELLED after the release.
        host.runUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        String path = service.getItemPath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadOfCacheSwitchedAwayIsSavedIntoItsFileAndStillPlays() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchToCache("first.dat", false);
        String url = url("/slow.mp3");
        send("DOWNLOAD", url, playIntent());
        await("DOWNLOADING");
        service.switchToCache("second.dat", false);
        release.countDown();
        await("DOWNLOADED");
        assertTrue(startedAtDownloaded.toString(), playStarted());
        // The cache switched to has no entry for the URL.
        assertFalse(service.containsItem(url));
        // first.dat is read as a JSON array whose first entry must be this download, marked
        // DOWNLOADED and local.
        JSONObject entry = new JSONArray(read(host.app.getFileStreamPath("first.dat"))).getJSONObject(0);
        assertEquals(url, entry.getString("uri"));
        assertEquals("DOWNLOADED", entry.getString("status"));
        assertTrue(entry.getBoolean("local"));
        // The file is found through the static registry's entry for first.dat, not through the
        // service's current cache.
        assertArrayEquals(TONE, Files.readAllBytes(new File(AudioCacheService.getCache("first.dat").getPath(url)).toPath()));
    }

    @Test
    public void savedCacheComesBackInNewServiceAndMissingOrBrokenFileIsAnError() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setItemStatus("http://a.example/1.mp3", CacheItem.Status.DOWNLOADED);
        service.setItemFlag("http://a.example/1.mp3", true);
        // Path /x/1.mp3 is set on currentCache directly; the loaded item's filename is expected to
        // be its last part, 1.mp3.
        service.currentCache.setPath("http://a.example/1.mp3", "/x/1.mp3");
        service.setItemIndex("http://a.example/1.mp3", 3);
        service.setPosition("http://a.example/1.mp3", 1500);
        service.setItemStatus("http://a.example/2.mp3", CacheItem.Status.QUEUED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        // SAVE_CACHE writes to the file named by FILENAME.
        host.app.startService(save.putExtra(P + "extra.FILENAME", "trip.dat"));
        await("SAVED");
        // The registry is static: emptied as a new process would start with it
        AudioCacheService.registerCache("trip.dat", null);

        // next is a second Host created outside the rule; the test runs it here and calls its
        // after() at the end.
        Host next = new Host();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        // LOAD_CACHE is started through the first host's application while next runs until the
        // registry holds trip.dat.
        host.app.startService(load.putExtra(P + "extra.FILENAME", "trip.dat"));
        next.runUntil(() -> AudioCacheService.getCache("trip.dat") != null);
        AudioCacheMap loaded = AudioCacheService.getCache("trip.dat");
        assertNotNull(loaded);
        CacheItem first = loaded.getItem("http://a.example/1.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, first.status);
        assertTrue(first.isLocal);
        assertEquals("1.mp3", first.filename);
        assertEquals(3, first.index);
        assertEquals(1500, first.position);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("http://a.example/2.mp3"));
        assertFalse(loaded.isCached("http://a.example/2.mp3"));

        // "[{" is a JSON array cut short, so parsing it fails.
        Files.write(host.app.getFileStreamPath("broken.dat").toPath(), "[{".getBytes(StandardCharsets.UTF_8));
        for (String name : new String[]{"absent.dat", "broken.dat"}) {
            // The same load Intent is reused, with putExtra replacing FILENAME each round.
            host.app.startService(load.putExtra(P + "extra.FILENAME", name));
            assertEquals("", await("ERROR").getStringExtra(P + "extra.FILE"));
            assertEquals(null, AudioCacheService.getCache(name));
        }
        // next is no @Rule field, so the test calls its after() itself.
        next.after();
    }
}
