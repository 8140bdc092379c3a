package com.garnevia.lagublackpinkoffline;

import android.os.Handler;

/**
 * Runs a task every interval while blinking: the caller posts blinkRunnable and sets blinking to
 * start, and removes it and clears blinking to stop.
 */
final class Blinker {
    /**
     * Handler() binds to the looper of the thread that builds the Blinker, so the task always runs
     * on that thread.
     */
    final Handler handler = new Handler();
    final Runnable blinkRunnable;
    boolean blinking;
    long interval = 500L;

    Blinker(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();

                // This is checked after the task runs. Clearing blinking, even from inside the
                // task, ends the chain without removing the callback.
                if (blinking) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
