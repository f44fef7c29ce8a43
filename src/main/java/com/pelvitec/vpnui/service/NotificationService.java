/*
 * Posts, dismisses and tracks the app-install notification, driven by start intents whose type
 * extra picks one of four handlers: show, dismiss, delete and content. The show path builds a
 * notification whose two buttons send ENABLE_APP_BLOCKING intents, with enableBlocking set to true
 * or false. Its tap and swipe-away intents are sent to this package with the SHOW_NOTIFICATION
 * action, as the content and delete types. Only APP_INSTALL_TAG is handled by name; other tags are
 * logged, and dismiss still tries to cancel them. The notification manager fetched in onCreate is
 * shared by the dismiss and show paths, and each handler ends by stopping with the latest start
 * id.
 */
package com.pelvitec.vpnui.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.util.NotificationConstants;

public class NotificationService extends Service {
    //Actions
    //  - SHOW, cancels any existing notifications with the same tag.

    private static final Logger logger = Logger.getLogger(NotificationService.class);
    private static final String TAG = NotificationService.class.getSimpleName();
    /**
     * Set in onCreate, which the system runs before any onStartCommand, so the handlers use it
     * without a null check.
     */
    private NotificationManager notificationManager;

    /**
     * Holds the latest start id; stopSelf(selfStartID) ends the service only if no newer start has
     * come in.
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
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        selfStartID = startId;
        logger.finetrace("onStartCommand");
        String notificationType = intent.getStringExtra(NotificationConstants.NOTIFICATION_TYPE);
        switch (notificationType) {
            case NotificationConstants.TYPE_SHOW:
                handleShowIntent(intent);
                break;
            case NotificationConstants.TYPE_DISMISS:
                handleDismissIntent(intent);
                break;
            case NotificationConstants.TYPE_DELETE:
                handleDeleteIntent(intent);
                break;
            case NotificationConstants.TYPE_CONTENT:
                handleContentIntent(intent);
                break;
        }
        // START_REDELIVER_INTENT has the system restart the service with the same intent if the
        // process dies before stopSelf.
        return START_REDELIVER_INTENT;
    }

    private void handleContentIntent(Intent intent) {

        logger.finetrace("contentIntent for: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        AnalyticsLogger.logContentView(TAG, TAG, "contentIntent for " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        // A tap on the install notification is only logged and recorded for analytics; no further
        // action is taken here.
        switch (intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG)) {
            case NotificationConstants.APP_INSTALL_TAG:
                break;
            default:
                logger.error("contentIntent for unknown tag: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
                break;
        }
        stopSelf(selfStartID);
    }

    private void handleDeleteIntent(Intent intent) {
        logger.finetrace("deleteIntent for: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        AnalyticsLogger.logContentView(TAG, TAG, "deleteIntent for: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        // Swiping the install notification away is only logged and recorded; the notification is
        // already gone, so nothing is cancelled.
        switch (intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG)) {
            case NotificationConstants.APP_INSTALL_TAG:
                break;
            default:
                logger.error("deleteIntent for unknown tag: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
                break;
        }
        stopSelf(selfStartID);
    }

    private void handleDismissIntent(Intent intent) {
        logger.finetrace("dismissNotification for: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        AnalyticsLogger.logContentView(TAG, TAG, "dismissNotification for: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        switch (intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG)) {
            case NotificationConstants.APP_INSTALL_TAG:
                // Cancels by the fixed tag and id that the show path posts with, ignoring any id
                // in the intent.
                notificationManager.cancel(NotificationConstants.APP_INSTALL_TAG, NotificationConstants.APP_INSTALL_ID);
                break;
            default:
                logger.error("dismissNotification for unknown tag: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
                //Lets try to dismiss it anyway
                logger.debug("Try to dismiss unkown notification");
                // For an unknown tag, both the tag and the id come from the extras, and the id
                // defaults to 0 when absent.
                notificationManager.cancel(intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG), intent.getIntExtra(NotificationConstants.NOTIFICATION_ID, 0));
                break;
        }
        stopSelf(selfStartID);
    }

    private void handleShowIntent(Intent intent) {
        logger.finetrace("showNotification for: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        AnalyticsLogger.logContentView(TAG, TAG, "showNotification for: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
        switch (intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG)) {
            case NotificationConstants.APP_INSTALL_TAG:
                // The package name goes into both button intents, and the app name is filled into
                // the notification text.
                String installedPkgName = intent.getStringExtra("packageName");
                String appName = intent.getStringExtra("appName");
                showInstallNotification(installedPkgName, appName);
                break;
            default:
                logger.error("showNotification for unknown notification tag: " + intent.getStringExtra(NotificationConstants.NOTIFICATION_TAG));
                break;
        }
        stopSelf(selfStartID);
    }

    private void showInstallNotification(String installedPkgName, String appName) {
        Intent enableBlockingIntent = new Intent("com.pelvitec.asimov.adclear.ENABLE_APP_BLOCKING");
        enableBlockingIntent.putExtra("packageName", installedPkgName);
        enableBlockingIntent.putExtra("enableBlocking", true);
        enableBlockingIntent.setPackage(getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so the block button of
        // a new install notification carries the newest package name, not an older one.
        PendingIntent enableAppBlockingPendingIntent = PendingIntent.getService(this, 0, enableBlockingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action enableAppBlockingAction = new NotificationCompat.Action(R.drawable.logo_simple, Z7Shared.context.getString(R.string.play_store_notification_block_btn), enableAppBlockingPendingIntent);

        Intent doNotBlockIntent = new Intent("com.pelvitec.asimov.adclear.ENABLE_APP_BLOCKING");
        doNotBlockIntent.putExtra("packageName", installedPkgName);
        doNotBlockIntent.putExtra("enableBlocking", false);
        doNotBlockIntent.setPackage(getPackageName());
        // This uses the same action as the block button, so request code 1 is what keeps the two
        // pending intents apart; with code 0, this FLAG_CANCEL_CURRENT call would cancel the block
        // button's pending intent.
        PendingIntent doNotBlockAppPendingAction = PendingIntent.getService(this, 1, doNotBlockIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action doNotBlockAppAction = new NotificationCompat.Action(R.drawable.logo_simple, Z7Shared.context.getString(R.string.play_store_notification_close_btn), doNotBlockAppPendingAction);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        // The collapsed text and the expanded BigTextStyle text use the same string with the app
        // name filled in; the close action is added before the block action, which sets their
        // order on the notification.
        notificationBuilder.setContentTitle(getString(R.string.play_store_notification_title)).
                setContentText(getString(R.string.play_store_notification_content, appName)).
                addAction(doNotBlockAppAction).
                addAction(enableAppBlockingAction).
                setStyle(new NotificationCompat.BigTextStyle().
                        bigText(getString(R.string.play_store_notification_content, appName))).
                setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo)).
                setSmallIcon(R.drawable.logo_simple).
                setDeleteIntent(createDeleteIntent(NotificationConstants.APP_INSTALL_ID, NotificationConstants.APP_INSTALL_TAG)).
                setContentIntent(createContentIntent(NotificationConstants.APP_INSTALL_ID, NotificationConstants.APP_INSTALL_TAG));

        //Set priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setPriority is called only on API 16 and above.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Notification notification = notificationBuilder.build();
        // Cancelling first removes any install notification still showing, so the new one is
        // posted fresh rather than updating the old one in place.
        notificationManager.cancel(NotificationConstants.APP_INSTALL_TAG, NotificationConstants.APP_INSTALL_ID);
        notificationManager.notify(NotificationConstants.APP_INSTALL_TAG, NotificationConstants.APP_INSTALL_ID, notification);


    }

    private PendingIntent createContentIntent(int id, String tag) {
        Intent intent = new Intent("com.pelvitec.asimov.adclear.SHOW_NOTIFICATION");
        intent.putExtra(NotificationConstants.NOTIFICATION_TYPE, NotificationConstants.TYPE_CONTENT);
        intent.putExtra(NotificationConstants.NOTIFICATION_ID, id);
        intent.putExtra(NotificationConstants.NOTIFICATION_TAG, tag);
        intent.setPackage(getPackageName());
        // FLAG_CANCEL_CURRENT makes each new notification's tap intent replace the one built for
        // the previous notification.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    private PendingIntent createDeleteIntent(int id, String tag) {
        Intent dismissIntent = new Intent("com.pelvitec.asimov.adclear.SHOW_NOTIFICATION");
        dismissIntent.putExtra(NotificationConstants.NOTIFICATION_TYPE, NotificationConstants.TYPE_DELETE);
        dismissIntent.putExtra(NotificationConstants.NOTIFICATION_ID, id);
        dismissIntent.putExtra(NotificationConstants.NOTIFICATION_TAG, tag);
        dismissIntent.setPackage(getPackageName());
        // Request code 1 keeps the content intent (same action, code 0) from cancelling this one.
        return PendingIntent.getService(this, 1, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onDestroy() {
        logger.finetrace("onDestroy");
    } //onDestroy


}
