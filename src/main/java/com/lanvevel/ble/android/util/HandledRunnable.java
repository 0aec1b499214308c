package com.lanvevel.ble.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A task run on the main thread after a delay. At most one run of it is ever pending.
 */
public abstract class HandledRunnable implements Runnable {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Drops a run of this task that is still pending, then posts it again after the delay.
     */
    public void executeSingular(long delayMillis) {
        sHandler.removeCallbacks(this);
        sHandler.postDelayed(this, delayMillis);
    }
}
