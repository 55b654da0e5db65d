/*
 * Reports, about once a second, how many times incrementTick was called since the last report.
 * start replaces any running thread with one that sleeps 1000 ms, then posts tickTask to a Handler
 * bound to the constructing thread's Looper, where onTick gets the count and it is reset. stop
 * only clears the thread reference; the running thread exits at its next wake-up.
 */
package com.elvaren.android.engine.face;

import android.os.Handler;

public class TickThread implements Runnable {

    private Thread thread;
    TickListener callback;
    volatile int tickCount;
    private final Handler handler = new Handler();

    public interface TickListener {
        public void onTick(int count);
    }

    public TickThread (final TickListener callback) {
        if (callback == null) {
            throw new NullPointerException("Callback must not be null");
        }

        this.callback = callback;
    }

    public void start() {
        synchronized(this) {
            stop();
            tickCount = 0;

            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        synchronized(this) {
            thread = null;
        }
    }

    public boolean isRunning() {
        return (thread != null);
    }

    public void incrementTick() {
        tickCount++;
    }

    @Override
    public void run() {

        try {
            while (true) {
                Thread.sleep(1000);
                synchronized(this) {
                    // The identity check also ends a thread that an earlier start left behind, so
                    // only the newest thread keeps posting.
                    if ((thread == null) || (thread != Thread.currentThread())) {
                        break;
                    }
                }

                handler.post(tickTask);
            }
        }
        catch (final InterruptedException e) {
            // Stop ticking
        }
    }

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run () {
            callback.onTick(tickCount);
            tickCount = 0;
        }
    };
}
