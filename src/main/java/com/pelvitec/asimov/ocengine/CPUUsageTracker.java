package com.pelvitec.asimov.ocengine;

import android.os.Debug;
import android.os.Handler;

import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

/**
 * Has the native engine check its CPU usage at the interval it asks for, while it wants that
 * done, and reports the engine process's memory use.
 */
public class CPUUsageTracker {
    private static final Logger logger = Logger.getLogger(CPUUsageTracker.class);

    private final Handler handler = new Handler(Utils.getSharedBlockHandlerThread().getLooper());
    private volatile boolean started = false;
    private volatile int intervalSeconds = 60;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            OCEngine.checkCPUUsage();
            // stopPolling may run on another thread while this check does.
            if (started) {
                handler.postDelayed(this, intervalSeconds * 1000L);
            }
        }
    };

    /**
     * Starts polling with the engine's interval when the engine has CPU polling enabled.
     */
    public void start() {
        if (OCEngine.isCPUUsageEnabled()) {
            setPollingInterval(OCEngine.getCPUUsageInterval());
            startPolling();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void startPolling() {
        handler.removeCallbacks(check);
        started = true;
        handler.postDelayed(check, intervalSeconds * 1000L);
    }

    public void stopPolling() {
        started = false;
        handler.removeCallbacks(check);
    }

    /**
     * The interval in seconds; it takes effect from the next check. Values below 1 are ignored.
     */
    public void setPollingInterval(int interval) {
        if (interval > 0) {
            intervalSeconds = interval;
        }
    }

    /**
     * Reports the process's memory use (total PSS, Java and native heap, in kB) as a user event.
     */
    public static void reportMemoryInfo() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        String content = "pss=" + info.getTotalPss() + ",dalvik=" + info.dalvikPss + ",native=" + info.nativePss;
        logger.info("Memory info: " + content);
        AnalyticsLogger.reportUserEventCRCS("MemoryInfo", content);
    }
}
