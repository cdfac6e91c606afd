/*
 * Counts down on the main looper: startCountDown schedules the first tick a second later, and each
 * tick decrements, reports the count and reschedules itself until it reaches zero, then reports
 * completion; cleanup cancels any pending tick.
 */
package com.alrodor.identity.platform.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A countdown on the main thread: one update a second, then completion.
 */
public class CountdownUpdater {

    public interface Callback {
        void onCountDownUpdate(int secondsLeft);

        void onCountdownCompleted();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Decrements before reporting: a start of 3 reports 2, 1 and 0, then completes; a
            // start of 0 reports -1 and completes.
            secondsLeft--;
            callback.onCountDownUpdate(secondsLeft);
            if (secondsLeft > 0) {
                handler.postDelayed(this, 1000);
            } else {
                callback.onCountdownCompleted();
            }
        }
    };

    private CountdownUpdater(int seconds, Callback callback) {
        this.secondsLeft = seconds;
        this.callback = callback;
    }

    public static CountdownUpdater startCountDown(int seconds, Callback callback) {
        CountdownUpdater countdown = new CountdownUpdater(seconds, callback);
        countdown.handler.postDelayed(countdown.tick, 1000);
        return countdown;
    }

    public void cleanup() {
        // Only drops a pending tick; onCountdownCompleted is not called.
        handler.removeCallbacks(tick);
    }
}
