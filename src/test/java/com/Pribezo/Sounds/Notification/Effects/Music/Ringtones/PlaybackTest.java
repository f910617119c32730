/*
 * Robolectric tests that launch Audio530568 through the Host rule and drive AudioService by
 * clicking views, calling menu items and seek bar callbacks, and making direct calls, moving the
 * host's clock forward with run() between steps. The helpers read a TextView's text, tell whether
 * the pause button is showing, and assert the service's state, current index, shown title and
 * pause button together. handOver() passes a playlist in from a separate thread, as the playlist
 * manager does, waits for that thread, then runs 100 ms so the main thread can act on it. copy()
 * builds playlists with a chosen id and item list for those hand-overs.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";

    @Rule
    public final Host host = new Host();

    private static String text(Audio530568 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean showsPause(Audio530568 activity) {
        // Pause shown with play gone is the playing look; any other combination counts as not
        // playing.
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    private void assertPlaying(AudioService service, int index, Audio530568 activity, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(activity, R.id.track_title));
        assertTrue(showsPause(activity));
    }

    private void run(int millis) {
        host.run(Duration.ofMillis(millis));
    }

    @Test
    public void userPlaysPausesSeeksSkipsAndStopsTracks() throws Exception {
        // Tracks: Chime 1.0 s, Beep 0.5 s, Bell 1.5 s, Alarm 1.2 s.
        Audio530568 activity = host.launch(null);
        // A plain launch starts track 0; 200 ms is still inside Chime's 1.0 s.
        run(200);
        AudioService service = host.service(AudioService.class);
        assertPlaying(service, 0, activity, "Chime");
        // Chime's 1000 ms formats as 0:01.
        assertEquals("0:01", text(activity, R.id.time_total));

        RecyclerView list = activity.findViewById(R.id.recycler);
        // The click goes through the adapter's row listener with adapter position 2.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        run(100);
        assertPlaying(service, 2, activity, "Bell");
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in ms, 1500 for Bell.
        assertEquals(1500, bar.getMax());

        activity.findViewById(R.id.pause).performClick();
        // Bell had played about 100 ms; after 600 ms paused, the position must still be under 200,
        // so time did not advance during the pause.
        run(600);
        assertEquals(AudioService.State.Paused, service.getState());
        assertFalse(showsPause(activity));
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt < 200);
        // The current time is hidden while paused and shown again on play.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        activity.findViewById(R.id.play).performClick();
        run(50);
        assertPlaying(service, 2, activity, "Bell");
        assertTrue(service.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Calls the listener directly with fromUser true, as a drag to 1200 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
        run(50);
        assertTrue(service.getCurrentPosition() >= 1200);
        // 1200 ms formats as 0:01.
        assertEquals("0:01", text(activity, R.id.time_current));
        // Bell ends at 1500 ms, so 400 ms past 1200 moves playback on to track 3.
        run(400);
        assertPlaying(service, 3, activity, "Alarm");

        activity.findViewById(R.id.prev).performClick();
        run(50);
        assertPlaying(service, 2, activity, "Bell");
        activity.findViewById(R.id.next).performClick();
        run(50);
        assertPlaying(service, 3, activity, "Alarm");

        // After the last track, with nothing repeating, playback stops.
        run(1300);
        // Alarm's 1.2 s is over within the 1300 ms just run.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(showsPause(activity));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        run(100);
        assertPlaying(service, 1, activity, "Beep");
        // Stop from the options menu gives Stopped and a position of -1.
        shadowOf(activity).clickMenuItem(R.id.stop);
        run(50);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(showsPause(activity));
    }

    @Test
    public void launchExtraPicksTheTrackAndTheNotificationReopensWithoutRestart() throws Exception {
        Audio530568 activity = host.launch(new Intent().putExtra("AutoPlayTrack", 3));
        run(300);
        AudioService service = host.service(AudioService.class);
        assertPlaying(service, 3, activity, "Alarm");

        // The foreground notification's content intent, unwrapped to its saved Intent, targets the
        // activity with fromNotification set.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio530568.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        int position = service.getCurrentPosition();
        // Relaunching with that intent must find the same track still playing and the position
        // moved on, so playback did not restart.
        Audio530568 reopened = host.launch(tap);
        assertPlaying(service, 3, reopened, "Alarm");
        assertTrue(service.getCurrentPosition() > position);
    }

    @Test
    public void webTracksStreamAndAnUnplayableTrackEndsInAnError() throws Exception {
        // With fromNotification set at launch, the service stays stopped, unlike after a plain
        // launch.
        Audio530568 activity = host.launch(new Intent().putExtra("fromNotification", true));
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Stopped, service.getState());
        String url = "http://localhost/stream.mp3";
        // Registers the URL with ShadowMediaPlayer as 60000 ms long with a 100 ms preparation
        // delay, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Items appended after the four built-in tracks get indexes 4 and 5.
        service.getPlaylist().items.add(new AudioItem(url, "Stream", "", AudioItem.Type.WEB));
        service.getPlaylist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));

        // onTrackClick is called directly, as the adapter's click listener would call it.
        activity.onTrackClick(4);
        run(200);
        assertPlaying(service, 4, activity, "Stream");
        assertTrue(service.isStreaming());

        // missing.wav is an ASSET with no media behind it, so playback stops and the title shows
        // the failure text with the track's name.
        activity.onTrackClick(5);
        run(50);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Missing", text(activity, R.id.track_title));
        assertFalse(showsPause(activity));
    }

    @Test
    public void reloadedPlaylistsAreHandedToTheServiceByIdKeepingTheTrack() throws Exception {
        Audio530568 activity = host.launch(new Intent().putExtra("AutoPlayTrack", 2));
        run(100);
        AudioService service = host.service(AudioService.class);
        Playlist held = service.getPlaylist();

        // A copy of another playlist, and an empty copy of this one, are not taken.
        Playlist other = copy("Other", held.items);
        handOver(other);
        handOver(copy(held.id, new ArrayList<AudioItem>()));
        assertSame(held, service.getPlaylist());

        // The reloaded copy lists the tracks in reverse: Bell is at 1 there.
        List<AudioItem> reversed = new ArrayList<>(held.items);
        Collections.reverse(reversed);
        // Reversing the four tracks moves Bell from index 2 to index 1.
        Playlist reloaded = copy(held.id, reversed);
        handOver(reloaded);
        assertSame(reloaded, service.getPlaylist());
        assertPlaying(service, 1, activity, "Bell");

        // A PLAY for a playlist the service does not hold loads it first, then plays the track.
        Intent load = new Intent(PREFIX + "test.LOAD");
        // Calls onStartCommand directly with a PLAY naming playlist Other, track 0 and a broadcast
        // PendingIntent that loads it, using start id 99.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(PREFIX + "extra.TRACK_INDEX", 0)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Other")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(service, 0, load, 0)), 0, 99);
        // The load PendingIntent's broadcast is the first one the application recorded.
        assertEquals(load.getAction(), shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        handOver(other);
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.State.Playing, service.getState());
        // Other keeps the original order, so its track 0 is Chime.
        assertEquals("Chime", service.getNowPlayingText());
    }

    private static Playlist copy(String id, List<AudioItem> items) {
        // build() with the given id and null makes the playlist; items is then replaced by a new
        // ArrayList, so the caller's list stays separate.
        Playlist playlist = new Playlist.PlaylistExpander(id, null).build();
        playlist.items = new ArrayList<>(items);
        return playlist;
    }

    /** As the playlist manager does, from its worker thread. */
    private void handOver(final Playlist playlist) throws InterruptedException {
        // playlistLoaded is static and called off the main thread; join makes sure it has returned
        // before the clock runs.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.playlistLoaded(playlist);
            }
        });
        worker.start();
        worker.join();
        run(100);
    }
}
