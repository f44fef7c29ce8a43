/*
 * Delayed engine tasks are kept in a map keyed by type, and every access to that map is
 * synchronized on the single instance. schedule first cancels any pending task of the same type
 * and then posts a new runnable. When the runnable runs, it removes its own map entry and holds a
 * partial wake lock for the whole engine call.
 */
package com.pelvitec.asimov.ocengine.util;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the native engine's delayed tasks, one pending task per type, each under a partial wake
 * lock so the device stays awake while the engine works. A task is cancelled by its type.
 */
public class WakelockScheduler {
    private static final WakelockScheduler INSTANCE = new WakelockScheduler();

    private final Handler handler = new Handler(Utils.getSharedBlockHandlerThread().getLooper());
    /**
     * Maps a type to its posted runnable that has not started yet; guarded by the instance lock.
     */
    private final Map<Integer, Runnable> pending = new HashMap<Integer, Runnable>();

    public static WakelockScheduler getInstance() {
        return INSTANCE;
    }

    public synchronized void schedule(final int type, int delayMs) {
        // The earlier task of this type is taken off the handler before it can run, so only the
        // newest delay applies.
        cancel(type);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (WakelockScheduler.this) {
                    // The entry is removed only if it is still this runnable. A task scheduled
                    // again for the same type in the meantime therefore stays pending.
                    if (pending.get(type) == this) {
                        pending.remove(type);
                    }
                }
                // The tag names the lock per type, for example oc_engine:task3, and the same tag
                // is passed to the engine.
                String tag = "oc_engine:task" + type;
                PowerManager pm = (PowerManager) Z7Shared.context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                wakeLock.acquire();
                try {
                    OCEngine.executeWakelockTask(type, tag);
                } finally {
                    // Released in finally, so an exception from the engine does not leave the
                    // device held awake.
                    wakeLock.release();
                }
            }
        };
        pending.put(type, task);
        handler.postDelayed(task, delayMs);
    }

    /**
     * taskId is the same type key that schedule uses.
     */
    public synchronized void cancel(int taskId) {
        Runnable task = pending.remove(taskId);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
