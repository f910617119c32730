package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Starts the app under Robolectric: launches it, runs it for a few seconds, prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        Audio530568 activity = host.launch(null);
        host.run(Duration.ofSeconds(2));
        System.out.print(Host.screen(activity));
    }
}
