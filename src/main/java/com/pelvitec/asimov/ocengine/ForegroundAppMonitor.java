package com.pelvitec.asimov.ocengine;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

import java.util.List;

/**
 * Watches which app is in the foreground, on releases before Lollipop where the running tasks
 * tell it. It polls every 2 s while the screen is on and logs each change.
 */
@SuppressWarnings("deprecation")
public class ForegroundAppMonitor {
    private static final Logger logger = Logger.getLogger(ForegroundAppMonitor.class);
    private static final long POLL_INTERVAL_MILLIS = 2000L;

    private final ActivityManager activityManager;
    private final Handler handler = new Handler(Utils.getSharedBlockHandlerThread().getLooper());
    private String foregroundPackage;
    private volatile boolean polling;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                String top = tasks.get(0).topActivity.getPackageName();
                if (!top.equals(foregroundPackage)) {
                    foregroundPackage = top;
                    logger.debug("Foreground app: " + top);
                }
            }
            // stopPolling may run on another thread while this poll does.
            if (polling) {
                handler.postDelayed(this, POLL_INTERVAL_MILLIS);
            }
        }
    };

    public ForegroundAppMonitor(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void start() {
        handler.removeCallbacks(poll);
        polling = true;
        handler.post(poll);
    }

    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(poll);
    }

    /**
     * Polling pauses while the screen is off.
     */
    public void onScreenStateChanged(boolean isScreenOn) {
        if (isScreenOn) {
            start();
        } else {
            stopPolling();
        }
    }
}
