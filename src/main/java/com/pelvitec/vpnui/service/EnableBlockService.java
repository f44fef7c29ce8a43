/*
 * Handles the two buttons of the app-install notification; each start carries a package name and
 * an enableBlocking flag. It first asks for the install notification to be dismissed. Then it
 * either marks the package as ad-blocked through ServiceAPIManager, restarting optimization while
 * the VPN is on, or simply stops. Each path that reads a non-null intent ends with stopSelf on the
 * latest start id.
 */
package com.pelvitec.vpnui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.util.NotificationConstants;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;

public class EnableBlockService extends Service {

    private static final String TAG = EnableBlockService.class.getSimpleName();
    private static Logger logger = Logger.getLogger(EnableBlockService.class);
    /**
     * Holds the latest start id, so stopSelf ends the service only if no newer start has come in
     * since.
     */
    public int selfStartID;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        logger.finetrace("onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        selfStartID = startId;
        logger.finetrace("onStartCommand");
        AnalyticsLogger.logContentView(TAG, TAG, "onStartCommand");

        if (startIntent != null) {
            String pkgName = startIntent.getStringExtra("packageName");
            boolean enableBlocking = startIntent.getBooleanExtra("enableBlocking", false);
            AnalyticsLogger.logBlockService(pkgName, Utils.isVPNEnabled(), enableBlocking);
            logger.finetrace("Enable blocking for: " + pkgName + " = " + enableBlocking);
            //Remove the notification right away
            Intent dismissBlockNotificationIntent = new Intent("com.pelvitec.asimov.adclear.SHOW_NOTIFICATION");
            // The tag and the id must match those NotificationService uses to post the
            // install notification, or the cancel misses it.
            dismissBlockNotificationIntent.setPackage(Z7Shared.getPackageName());
            dismissBlockNotificationIntent.putExtra(NotificationConstants.NOTIFICATION_TAG, NotificationConstants.APP_INSTALL_TAG);
            dismissBlockNotificationIntent.putExtra(NotificationConstants.NOTIFICATION_ID, NotificationConstants.APP_INSTALL_ID);
            dismissBlockNotificationIntent.putExtra(NotificationConstants.NOTIFICATION_TYPE, NotificationConstants.TYPE_DISMISS);
            // The dismissal is sent before any blocking work, so the notification goes away
            // whichever button was pressed and even if blocking later fails.
            startService(dismissBlockNotificationIntent);

            if (startIntent.getBooleanExtra("enableBlocking", false)) {
                enableAppBlocking(pkgName);
            } else {
                //Blocking not requested, just stop the service
                stopSelf(selfStartID);
            }
        } else {
            if (Logger.isWarn()) {
                logger.warn("Intent is null");
            }
        }

        // START_REDELIVER_INTENT makes the system restart the service with the same intent if its
        // process dies before stopSelf.
        return START_REDELIVER_INTENT;
    } //onStartCommand

    /**
     * Enables blocking using ServiceAPI. If the VPN is enabled, optimization is restarted.
     * @param pkgName package to block
     */
    private void enableAppBlocking(String pkgName) {
        logger.debug("Enabling blocking for: " + pkgName);
        boolean blocked = false;

        try {
            ServiceAPIManager.getInstance().setAppAdBlocked(pkgName, true);
            // The block flag is already set at this point; with the VPN on, optimization is also
            // switched off and back on, and with it off only the flag is stored.
            if (Utils.isVPNEnabled()) {
                ServiceAPIManager.getInstance().disableOptimization();
                ServiceAPIManager.getInstance().enableOptimization();
            }
            // Reached only when every call above returned without throwing.
            blocked = true;
        } catch (Exception e) {
            logger.error("Could not block app", e);
        } finally {
            logger.debug("enableAppBlocking for: " + pkgName + " = " + blocked);
            // Placed in finally, so the service stops whether blocking succeeded or threw.
            stopSelf(selfStartID);
        }
    }

    @Override
    public void onDestroy() {
        logger.finetrace("onDestroy()");
    }
}
