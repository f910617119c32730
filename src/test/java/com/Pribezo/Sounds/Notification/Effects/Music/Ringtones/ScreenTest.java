/*
 * Launches the main screen and checks that its text dump starts with the "Ringtones" title and has
 * a row for each entry of the track titles array. It also checks that the recycler's adapter
 * reports that many items.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void launchedScreenListsEveryTrackWithItsTitle() throws Exception {
        Audio530568 activity = host.launch(null);
        String screen = Host.screen(activity);
        String[] titles = activity.getResources().getStringArray(R.array.Audio530568_track_titles);
        assertTrue(screen, screen.startsWith("title: Ringtones\n"));
        // Row i must read "row i: <title> - ", with rows in the same order as the titles array.
        for (int i = 0; i < titles.length; ++i) {
            assertTrue(screen, screen.contains("row " + i + ": " + titles[i] + " - "));
        }
        assertEquals(titles.length, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter().getItemCount());
    }
}
