/*
 * Drives Audio530568_PlaylistManager through its LOAD, SAVE, EXPAND and CANCEL actions under
 * Robolectric, checking what it broadcasts, what it writes to the JSON playlist file and which
 * playlist getLastPlaylist then returns. A test starts the service with start() and lets the host
 * run until a named broadcast arrives with await(). The order of the manager's broadcasts is then
 * read back from received through actions(). Two Resources shadows shape the track data: WebTracks
 * marks every track as a web track, and HeldArrays parks the worker thread inside getStringArray
 * so that a CANCEL can arrive in the middle of an expansion.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts add "Audio530568.PlaylistManager." after this prefix, while extras
     * add only "PlaylistManager.extra.". Both must match the manager's strings exactly, or its
     * intents are ignored and await finds no broadcast.
     */
    private static final String PREFIX = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * The playlist file that every start() names; file() and read() resolve it in the app's files
     * directory.
     */
    private static final String FILE = "Audio530568_playlist.json";
    @Rule
    public final Host host = new Host();
    /**
     * Every broadcast the receiver saw, in arrival order. Tests clear it before a phase so that
     * actions() and await() see only that phase's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();

    /** A host, and a receiver that records the manager's broadcasts. */
    @Before
    public void listen() {
        // Intents that carry CATEGORY_DEFAULT match a filter only if the filter lists that
        // category too, so it is added alongside the five broadcast actions.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "Audio530568.PlaylistManager.broadcast." + name);
        }
        // Only broadcasts sent through LocalBroadcastManager reach this receiver; a system-wide
        // broadcast would not be recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    @Config(shadows = WebTracks.class)
    public void expandableListIsExpandedRefreshedSavedOnStopAndReloadedOnRestart() throws Exception {
        // With no saved file yet and WebTracks in force, launching makes the manager report
        // NOT_LOADED, then expand the web tracks, then save them.
        Audio530568 activity = host.launch(null);
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        // received.get(0) is the NOT_LOADED broadcast, per the order just asserted, and its status
        // extra gives the reason nothing loaded.
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        String screen = Host.screen(activity);
        assertTrue(screen, screen.contains("row 3: Alarm - A pulsing alarm"));

        // Refresh goes through the toolbar menu. Its action view stays expanded as a progress
        // indicator from the tap until PLAYLIST_EXPANDED arrives.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        received.clear();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue("progress shown", refresh.isActionViewExpanded());
        await("PLAYLIST_EXPANDED");
        assertFalse("progress ended", refresh.isActionViewExpanded());
        await("PLAYLIST_SAVED");

        // Kept so the reloaded playlist can be compared with it: a different object holding equal
        // items.
        Playlist shown = Audio530568_PlaylistManager.getLastPlaylist();
        received.clear();
        // Pausing and stopping the activity makes the manager save again, and the saved JSON's
        // items array then has four entries.
        host.launched.pause().stop();
        await("PLAYLIST_SAVED");
        assertEquals(4, new JSONObject(read(FILE)).getJSONArray("items").length());
        // Restarting brings a load that must read the file into a new Playlist rather than reuse
        // the one in memory, as assertNotSame checks.
        host.launched.restart().resume();
        await("PLAYLIST_LOADED");
        Playlist loaded = Audio530568_PlaylistManager.getLastPlaylist();
        assertNotSame(shown, loaded);
        assertEquals(shown.items, loaded.items);
        assertTrue(Host.screen(activity).contains("row 0: Chime - A soft high chime"));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksIndexAndModes() throws Exception {
        // Builds a three-track playlist by hand, mixing asset and web types, so the round trip
        // covers the id, the items, the current index, both modes and the shuffle order.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Audio530568/playlist_0";
        expander.setTracks(new String[]{"a.wav", "http://localhost/b.mp3", "c.wav"},
                new String[]{"A", "B", "C"}, new String[]{"a", "b", "c"}, new String[]{"asset", "web", "asset"});
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.build();
        saved.setCurrentIndex(2);
        // An explicit order, so the loaded order can match only if it was written and read back
        // rather than reshuffled.
        saved.shuffleOrder = Arrays.asList(2, 0, 1);
        Audio530568_PlaylistManager.setLastPlaylist(saved);
        start("SAVE");
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio530568_PlaylistManager.readStatus(host.app));

        // Clearing the in-memory playlist means LOAD's result can come only from the file.
        Audio530568_PlaylistManager.setLastPlaylist(null);
        start("LOAD");
        await("PLAYLIST_LOADED");
        Playlist loaded = Audio530568_PlaylistManager.getLastPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        // After a successful load the stored status moves from SAVED to FRESH and the loading flag
        // is cleared.
        assertEquals(PlaylistStatus.FRESH, Audio530568_PlaylistManager.readStatus(host.app));
        assertFalse(Audio530568_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // Nothing has been saved yet, so the first LOAD reports NOT_FOUND.
        start("LOAD");
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));

        // An empty playlist from a bare expander is enough for SAVE to write a file with a
        // timestamp.
        Playlist playlist = new Playlist.PlaylistExpander(host.app).build();
        playlist.id = "Audio530568/playlist_0";
        Audio530568_PlaylistManager.setLastPlaylist(playlist);
        start("SAVE");
        await("PLAYLIST_SAVED");
        JSONObject json = new JSONObject(read(FILE));
        // Moves the saved timestamp back 2 * 86400000 ms = 172800000 ms, which is two days, so the
        // next LOAD sees an old file and reports STALE instead of loading it.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file(FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Drops the first NOT_FOUND broadcast; otherwise await would return it instead of the new
        // NOT_LOADED.
        received.clear();
        start("LOAD");
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio530568_PlaylistManager.readStatus(host.app));
    }

    /** With no screen to hand it over, the player holding the playlist gets the expanded one. */
    @Test
    public void expansionHandsThePlayerTheExpandedPlaylist() throws Exception {
        Playlist shell = new Playlist.PlaylistExpander(host.app).build();
        shell.id = "Audio530568/playlist_0";
        // The same shell goes to both the player and the manager, so after expansion the player
        // must hold the manager's new four-track playlist.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(shell);
        Audio530568_PlaylistManager.setLastPlaylist(shell);
        start("EXPAND");
        await("PLAYLIST_EXPANDED");
        assertSame(Audio530568_PlaylistManager.getLastPlaylist(), player.getPlaylist());
        assertEquals(4, player.getPlaylist().size());
    }

    /** The worker is held reading a FIFO while CANCEL comes through onStartCommand. */
    @Test
    public void cancelDuringLoadEndsAsCancelledLoading() throws Exception {
        File fifo = file("held.json");
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens it;
        // this holds the worker inside its load. Exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Intent load = new Intent(Audio530568_PlaylistManager.ACTION_LOAD, null, host.app, Audio530568_PlaylistManager.class);
        // Started directly rather than through start(), because it names the pipe held.json
        // instead of FILE.
        host.app.startService(load.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "held.json"));
        // Gives the service time to hand the load to its worker; isLoading then confirms the
        // worker is inside the load before CANCEL goes in.
        host.run(Duration.ofMillis(50));
        host.runUntil(() -> Audio530568_PlaylistManager.isLoading(host.app));
        assertTrue(Audio530568_PlaylistManager.isLoading(host.app));
        start("CANCEL");
        // Lets CANCEL be handled while the worker is still blocked, so the cancel is recorded
        // before any read result.
        host.run(Duration.ofMillis(100));
        // Opening the FIFO's other end lets the worker's open go on; writing could meet a closed pipe.
        new FileOutputStream(fifo).close();
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        // Only ERROR arrives: the cancelled load sends neither PLAYLIST_LOADED nor
        // PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR"), actions());
        assertFalse(Audio530568_PlaylistManager.isLoading(host.app));
    }

    /** The worker is held reading the track arrays, after it made the expander, while CANCEL comes. */
    @Test
    @Config(shadows = HeldArrays.class)
    public void cancelDuringExpansionEndsAsCancelledExpandingAndSavesNothing() throws Exception {
        Playlist shell = new Playlist.PlaylistExpander(host.app).build();
        shell.id = "Audio530568/playlist_0";
        Audio530568_PlaylistManager.setLastPlaylist(shell);
        // Fresh latches for this run; once release is non-null, HeldArrays stops passing calls
        // straight through and holds worker threads.
        HeldArrays.entered = new CountDownLatch(1);
        HeldArrays.release = new CountDownLatch(1);
        start("EXPAND");
        host.run(Duration.ofMillis(50));
        // Waits up to 5 s for the worker to reach getStringArray. Both flags hold at that point
        // because EXPAND was started with SAVE_AFTER_EXPANDING.
        assertTrue(HeldArrays.entered.await(5, TimeUnit.SECONDS));
        assertTrue(Audio530568_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio530568_PlaylistManager.isSaving(host.app));
        start("CANCEL");
        host.run(Duration.ofMillis(50));
        // Released only after the cancel was handled, so the worker resumes into a cancelled
        // expansion.
        HeldArrays.release.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        assertEquals(Arrays.asList("ERROR"), actions());
        // The cancel also drops the pending save, so no playlist file is written.
        assertFalse(file(FILE).exists());
        assertFalse(Audio530568_PlaylistManager.isExpanding(host.app));
    }

    /** The track data of web tracks: the types array says "web" for every track. */
    @Implements(Resources.class)
    public static class WebTracks extends ShadowResources {
        /**
         * The Resources instance being shadowed, needed to reach its unshadowed getStringArray.
         */
        @RealObject private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Calling through ResourcesDirect reaches the framework's own method; calling
            // real.getStringArray would route back into this shadow and recurse.
            String[] array = reflector(ResourcesDirect.class, real).getStringArray(id);
            // Only the track types array changes. Files, titles and descriptions stay as in
            // resources, so the expander sees the usual tracks, each typed as web.
            if (id == R.array.Audio530568_track_types) {
                Arrays.fill(array, "web");
            }
            return array;
        }
    }

    /** Holds a worker thread that reads a string array until the test releases it. */
    @Implements(Resources.class)
    public static class HeldArrays extends ShadowResources {
        /**
         * Counted down by the worker when it enters; the test awaits it.
         */
        static CountDownLatch entered;
        /**
         * Counted down by the test to let the worker go on.
         */
        static CountDownLatch release;
        @RealObject private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Only threads off the main looper are held, so the main thread keeps running and
            // host.run can still process CANCEL.
            if (Looper.myLooper() != Looper.getMainLooper() && release != null) {
                entered.countDown();
                try {
                    // With the 5 s limit and the ignored result, a missed release only delays the
                    // worker instead of hanging the run.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return reflector(ResourcesDirect.class, real).getStringArray(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        String[] getStringArray(int id);
    }

    /** Starts the manager with this action for FILE; EXPAND also gets the four track arrays. */
    private void start(String action) {
        // For example, start("SAVE") sends PREFIX + "Audio530568.PlaylistManager.action.SAVE" to
        // the manager with FILE as the file name.
        Intent intent = new Intent(PREFIX + "Audio530568.PlaylistManager.action." + action, null,
                host.app, Audio530568_PlaylistManager.class);
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILE);
        if (action.equals("EXPAND")) {
            intent.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio530568_track_files);
            intent.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530568_track_titles);
            intent.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530568_track_descriptions);
            intent.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530568_track_types);
            // Makes the manager save right after expanding. This is why an EXPAND is followed by
            // PLAYLIST_SAVED and sets the saving flag.
            intent.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        }
        host.app.startService(intent);
    }

    /** Runs the host until a broadcast of this action arrives (the manager works on a real thread). */
    private Intent await(String action) throws InterruptedException {
        // Matches by suffix, so "PLAYLIST_SAVED" matches only an action ending in
        // ".broadcast.PLAYLIST_SAVED".
        Predicate<Intent> named = intent -> intent.getAction().endsWith(".broadcast." + action);
        host.runUntil(() -> received.stream().anyMatch(named));
        // Returns the earliest match in received, which is why tests clear the list before waiting
        // for an action that has already arrived once.
        return received.stream().filter(named).findFirst().get();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot; for example, "...broadcast.PLAYLIST_SAVED" gives
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private File file(String name) {
        // The app's files directory, where these tests find and rewrite the manager's playlist
        // file.
        return new File(host.app.getFilesDir(), name);
    }

    private String read(String name) throws Exception {
        // Decoded as UTF-8, the same charset used when the stale-file test writes the JSON back.
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }
}
