/*
 * Repeats a task at a fixed interval on the thread whose looper built the handler; stop() clears
 * running and drops any pending post.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/** Runs a task every intervalMillis on the main thread while running is true. */
class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable blinkRunnable;

    Blinker(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    // Reposting itself keeps the cycle going, so a false running ends it at the
                    // next check.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blinkRunnable);
    }
}
