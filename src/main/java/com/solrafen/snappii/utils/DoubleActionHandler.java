package com.solrafen.snappii.utils;

import android.os.SystemClock;

/**
 * Lets an action through only when it is asked for a second time within a window of time, as a
 * second press of the back key that closes the app.
 */
public class DoubleActionHandler {
    private final long windowMillis;
    private long firstActionTime = -1;

    public DoubleActionHandler(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    /**
     * True when this call repeats the one before it within the window; otherwise this call starts
     * a new window and returns false.
     */
    public boolean execute() {
        long now = SystemClock.uptimeMillis();
        if (firstActionTime >= 0 && now - firstActionTime <= windowMillis) {
            firstActionTime = -1;
            return true;
        }
        firstActionTime = now;
        return false;
    }

    /**
     * Forgets a first call, so the next one starts over.
     */
    public void cancel() {
        firstActionTime = -1;
    }
}
