/*
 * Hands a downloaded package to the user and to other components instead of installing it
 * silently. When the file exists, it posts a notification whose tap opens the package installer on
 * that file, and it broadcasts an upgrade intent carrying the path. Both are rate-limited by the
 * time of the last notification, stored in a private preferences file, so repeated calls within
 * the configured interval only log. Nothing happens when the file is missing.
 */
package com.pelvitec.asimov.update.installer.packageinstaller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelvitec.asimov.update.R;
import com.pelvitec.asimov.update.logging.Logger;

import java.io.File;

class SystemInstaller implements BinaryInstaller {
	static final private Logger LOGGER=Logger.getLogger(SystemInstaller.class);

    private static final int NOTIFICATION_ID = 1100;

    private Context mContext;
    private long  minNotifIntervel;

    public SystemInstaller(Context ctx) {
        mContext= ctx;
        // The resource value is taken as minutes and converted to milliseconds, e.g. 30 gives
        // 30*60*1000 = 1,800,000. The product is computed in int before it is widened to long.
        minNotifIntervel=ctx.getResources().getInteger(R.integer.installer_upgrade_notification_interval_min)*60*1000;
    }

    @Override
    public void installPackage(Uri packageUri) {
        packageUri.getScheme();
        String path = packageUri.getPath();
        File oldFile = new File(path);
        LOGGER.info("Update downloaded. Starting installation:" + path + ", upgrade file path is:"+oldFile.getAbsolutePath()+", oldFile.exists():"+oldFile.exists());
        if(oldFile.exists()) {
            SharedPreferences prefs = mContext.getSharedPreferences("installer.upgrade_check",
                    Context.MODE_PRIVATE);
            // A missing timestamp defaults to 0, so the first call passes the interval check for
            // any realistic interval.
            long lastNotificateTime = prefs.getLong("installer_notification_time", 0L);
            long pastTimeFromLastNotification = System.currentTimeMillis() - lastNotificateTime;
            if(pastTimeFromLastNotification >= minNotifIntervel) {
                createPersistentNotification(mContext, oldFile.getAbsolutePath());
                Intent upgradeIntent = new Intent("android.intent.action.OC_UPGRADE");
                upgradeIntent.putExtra("key_apk_path", oldFile.getAbsolutePath());
                mContext.sendBroadcast(upgradeIntent);
                SharedPreferences.Editor edit = mContext.getSharedPreferences("installer.upgrade_check",
                        Context.MODE_PRIVATE).edit();
                // The time is stamped only after the notification and broadcast, in the same file
                // and key read above. apply() writes asynchronously.
                edit.putLong("installer_notification_time", System.currentTimeMillis());
                edit.apply();
            } else {
                LOGGER.debug("Past time from last notification is "+pastTimeFromLastNotification + " is < minNotifIntervel "+minNotifIntervel);
            }
        }
    }

    public static void createPersistentNotification(Context service,String filePath) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);

        builder.setContentTitle(service.getString(R.string.upgrade_notification_title));
        builder.setContentText(service.getString(R.string.upgrade_notification_content));

        LOGGER.debug("Invoke system install to install upgraded OC client "+filePath);

        // Request code 1 with FLAG_CANCEL_CURRENT cancels an earlier matching pending intent
        // before this one is created.
        PendingIntent contentIntent = PendingIntent.getActivity(
                service,
                1,// request code
                new Intent(
                        Intent.ACTION_VIEW).setDataAndType(Uri
                        .parse("file:///"+filePath),
                        "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);

        builder.setTicker(service.getString(R.string.upgrade_notification_ticker));
        builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.logo));
        builder.setSmallIcon(R.drawable.logo_simple);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        Notification notification = builder.build();



        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the fixed ID first removes any previous upgrade notification before the new
        // one is posted.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

}
