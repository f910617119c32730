/*
 * Checks shuffle and repeat at two levels. The first test works through the activity: the
 * indicator icons and the options-menu entries change the service's modes, toasts, tints, icons
 * and menu checks, and the modes carry over to a reopened activity. The other tests call Playlist
 * directly and use visits to record which indexes next and previous reach under each mode. The UI
 * test reads one AudioService from Host across both launches. The Playlist tests need no activity,
 * because the playlist helper sets the mode fields directly.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {
    /**
     * Host is a test rule, so after each test it closes the launched activities and destroys the
     * services, and each test starts from a fresh app.
     */
    @Rule
    public final Host host = new Host();

    /**
     * ENDED is what a finished track passes to next, and MANUAL is a user's skip; ONE_TRACK
     * handles the two differently.
     */
    private static final Playlist.AdvanceReason ENDED = Playlist.AdvanceReason.TRACK_ENDED;
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    /** Opens the options menu as the user does and tells whether this submenu entry is checked. */
    private static boolean checked(Audio530568 activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Preparing the menu as the system does before showing it applies the checks the activity
        // sets there, so the read reflects the current modes.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private static int iconRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void userSetsShuffleAndRepeatWithButtonsAndMenuAndTheyLast() throws Exception {
        Audio530568 activity = host.launch(null);
        // Running the looper delivers the intents of services started during launch, so the
        // service has them before it is read.
        host.run(Duration.ofMillis(200));
        AudioService service = host.service(AudioService.class);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The tint at launch is the reference for off: every off state must restore exactly this
        // filter, and every on state must differ from it.
        Object offTint = shuffle.getColorFilter();

        // The shuffle icon toggles between two states: a first click turns shuffle on, and a
        // second click turns it off.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(offTint, shuffle.getColorFilter());
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, shuffle.getColorFilter());
        assertTrue(checked(activity, R.id.shuffle_mode_off));

        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconRes(repeat));
        assertTrue(checked(activity, R.id.repeat_mode_single));
        // Chime (1 s) ends and plays again.
        host.run(Duration.ofMillis(1000));
        // The index stays at 0 and the state is Playing, so the ended track started again instead
        // of moving on.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(offTint, repeat.getColorFilter());
        // Menu entries set a mode directly rather than cycling, so from OFF the repeat_mode_all
        // entry jumps straight to ALL_TRACKS.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(activity, R.id.repeat_mode_all));

        // The screen is closed and opened again.
        activity.finish();
        // The reopened activity's menu checks and repeat tint must match the modes set before
        // finish, and the service must still hold them.
        Audio530568 reopened = host.launch(null);
        assertTrue(checked(reopened, R.id.repeat_mode_all));
        assertTrue(checked(reopened, R.id.shuffle_mode_on));
        assertNotEquals(offTint, ((ImageView) reopened.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    /**
     * Fills the playlist with size asset items (t0.wav, t1.wav and so on) and assigns the mode
     * fields directly.
     */
    private static Playlist playlist(int size, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; ++i) {
            playlist.items.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.Type.ASSET));
        }
        playlist.shuffleMode = shuffleMode;
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /** The indexes that next(reason) visits from the current one until it stops, at most limit. */
    private static List<Integer> visits(Playlist playlist, Playlist.AdvanceReason reason, int limit) {
        List<Integer> visited = new ArrayList<>();
        // The loop stops when next returns false or when limit is reached; the limit bounds the
        // repeating modes, which never stop on their own.
        while (visited.size() < limit && playlist.next(reason)) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void sequentialOrderStopsAfterTheLastTrackUnlessAllTracksRepeat() {
        Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // On a new playlist the first next lands on 0, so the current index starts before the
        // first track. With repeat off, next fails after index 2, even for a manual skip.
        assertEquals(Arrays.asList(0, 1, 2), visits(off, ENDED, 10));
        assertFalse(off.next(MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // With repeat off, previous at index 0 returns false and leaves the index unchanged.
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from 2 to 0, and the limit of 5 cuts off the endless run.
        assertEquals(Arrays.asList(0, 1, 2, 0, 1), visits(all, ENDED, 5));
        all.setCurrentIndex(0);
        // previous also wraps, from 0 back to the last index, 2.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsAtTheEndOfATrackButAManualNextMovesOn() {
        Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 on every ENDED, so only the limit of 3 ends the list.
        assertEquals(Arrays.asList(1, 1, 1), visits(one, ENDED, 3));
        // A manual next leaves the repeated track and moves to 2. Past the end it returns false,
        // because ONE_TRACK does not wrap.
        assertEquals(Arrays.asList(2), visits(one, MANUAL, 10));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrder() {
        Playlist shuffled = playlist(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        shuffled.shuffle();
        List<Integer> order = new ArrayList<>(shuffled.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(order));
        // ENDED steps through shuffleOrder rather than index order and stops after its last entry
        // while repeat is off.
        assertEquals(order, visits(shuffled, ENDED, 10));
        // Repeating all, the same order comes round again; without an order, one is made.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starting at the last entry of the shuffled order, ALL_TRACKS wraps to the first three
        // entries of the same order, not to a new shuffle.
        shuffled.setCurrentIndex(order.get(5));
        assertEquals(order.subList(0, 3), visits(shuffled, MANUAL, 3));
        Playlist fresh = playlist(4, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // shuffle is never called on fresh, so next builds a four-entry order on demand.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(visits(fresh, ENDED, 10)));
        assertEquals(4, fresh.shuffleOrder.size());
    }
}
