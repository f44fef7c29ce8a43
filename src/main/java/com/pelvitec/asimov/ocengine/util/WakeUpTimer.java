/*
 * One shared timer that runs OCEngine.onWakeUp on the shared block handler thread. Each
 * wakeupAfter call removes the pending run first, so only the latest delay counts.
 */
package com.pelvitec.asimov.ocengine.util;

import android.os.Handler;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.util.Utils;

/**
 * The native engine's one-shot timer: onWakeUp is called back once the asked delay has passed.
 * A new request replaces the pending one.
 */
public class WakeUpTimer {
    private static final WakeUpTimer INSTANCE = new WakeUpTimer();

    private final Handler handler = new Handler(Utils.getSharedBlockHandlerThread().getLooper());

    private final Runnable wakeUp = new Runnable() {
        @Override
        public void run() {
            OCEngine.onWakeUp();
        }
    };

    public static WakeUpTimer getInstance() {
        return INSTANCE;
    }

    public void wakeupAfter(int seconds) {
        handler.removeCallbacks(wakeUp);
        // Multiplying by 1000L in long arithmetic keeps large second counts from overflowing int.
        // A zero delay runs as soon as the looper is free.
        handler.postDelayed(wakeUp, seconds * 1000L);
    }
}
