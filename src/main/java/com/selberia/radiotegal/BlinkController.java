/*
 * A single Runnable reposts itself through a main-looper Handler after each run of the task, until
 * stop removes the pending post.
 */
package com.selberia.radiotegal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing a pending post first makes a repeated start restart the delay instead of
        // running two chains.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeater);
    }
}
