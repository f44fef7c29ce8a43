/*
 * Stops itself as soon as it is started, after logging the start for analytics; its only other
 * work is dismissing and clearing the shared static dialog in onDestroy when one is held.
 */
package com.pelvitec.vpnui.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;

public class NotifyIPV6 extends Service {
    public static final String NOTIFY_IPV6_DIALOG_TAG = "notifyIPV6Dialog";
    
    final static String TAG = NotifyIPV6.class.getSimpleName();
    static Logger logger = Logger.getLogger(NotifyIPV6.class);

    /**
     * Static, so it is shared by all instances in the process and outlives a single service
     * instance; onDestroy dismisses it and sets it back to null.
     */
    static AlertDialog dialog = null;

    public int selfStartID;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        logger.finetrace("onCreate");
        super.onCreate();
    }




    @Override public int onStartCommand(Intent startIntent, int flags, int startId) {
        logger.finetrace("onStartCommand");
        AnalyticsLogger.logContentView(TAG, TAG, "onStartCommand");

        selfStartID = startId;

        // Stops with the id just received, so the service ends unless a newer start arrives first.
        stopSelfNow();
        return START_REDELIVER_INTENT;

    }//onStartCommand


    private void stopSelfNow() {
        stopSelf(selfStartID);
    }//stopSelfNow

    @Override public void onDestroy() {
        logger.finetrace("onDestroy");
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    } //onDestroy
}
