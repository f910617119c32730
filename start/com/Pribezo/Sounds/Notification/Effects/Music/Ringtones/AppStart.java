package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Starts the app under Robolectric: launches it, runs it for a few seconds, prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio530568 activity = host.launch(null);
        host.run(Duration.ofSeconds(2));
        System.out.print(Host.screen(activity));
    }
}
