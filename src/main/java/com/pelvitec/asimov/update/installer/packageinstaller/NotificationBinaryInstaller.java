/*
 * Prompts the user to install a downloaded package rather than installing it directly. If the file
 * exists and enough time has passed since the last prompt, it posts a notification whose tap opens
 * the system installer on that file, and it sends a broadcast carrying the file path. The time of
 * the last prompt lives in private shared preferences, so the throttle holds across instances and
 * restarts. showUpgradeNotification can also be called on its own to post the same prompt without
 * any throttle.
 */
package com.pelvitec.asimov.update.installer.packageinstaller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelvitec.asimov.update.R;
import com.pelvitec.asimov.update.logging.Logger;

import java.io.File;

/**
 * Implementation for {@link BinaryInstaller} using notifications.
 */
class NotificationBinaryInstaller implements BinaryInstaller {

	private static final Logger log = Logger.getLogger(NotificationBinaryInstaller.class);
	private Context context;
	private long notificationIntervalMs;

	/**
	 * Default constructor for concrete implementation
	 * 
	 * @param context The context
	 */
	public NotificationBinaryInstaller(Context context) {
		this.context = context;
		// The resource holds minutes, turned into milliseconds here; for example 60 becomes 60 *
		// 60 * 1000 = 3,600,000 ms.
		this.notificationIntervalMs = context.getResources().getInteger(
				R.integer.installer_upgrade_notification_interval_min) * 60 * 1000;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void installPackage(Uri original) {
		original.getScheme();
		final String path = original.getPath();
		File oldFile = new File(path);
		log.info("Update downloaded. Starting installation:" + path
				+ ", upgrade file path is:" + oldFile.getAbsolutePath()
				+ ", oldFile.exists():" + oldFile.exists());
		// A missing file does nothing: no notification, no broadcast, and the stored time stays
		// unchanged.
		if (oldFile.exists()) {
			SharedPreferences prefs = context.getSharedPreferences(
					"installer.upgrade_check", Context.MODE_PRIVATE);
			long lastNotifiedTime = prefs.getLong(
					"installer_notification_time", 0);

			// When no time is stored, the default of 0 makes pastTime the full current epoch time,
			// so a first call passes the interval check.
			long pastTime = System.currentTimeMillis() - lastNotifiedTime;
			if (pastTime >= this.notificationIntervalMs) {
				NotificationBinaryInstaller.showUpgradeNotification(this.context,
						oldFile.getAbsolutePath());

				Intent i = new Intent("android.intent.action.OC_UPGRADE");
				i.putExtra("key_apk_path", oldFile.getAbsolutePath());

				context.sendBroadcast(i);

				// The time is saved only after a prompt, so the interval counts from the last
				// prompt and not from the last call.
				prefs.edit().putLong("installer_notification_time",
						System.currentTimeMillis()).apply();
			} else {
				log.debug("Past time from last notification is "
						+ pastTime + " is < minNotifIntervel "
						+ this.notificationIntervalMs);
			}

		}
	}

	public static void showUpgradeNotification(Context context, 
			String apk) {

		NotificationCompat.Builder n = new NotificationCompat.Builder(context);
		n.setContentTitle(context.getString(R.string.upgrade_notification_title));
		n.setContentText(context.getString(R.string.upgrade_notification_content));

		log.debug("Invoke system install to install upgraded OC client " + apk);
		// Tapping starts ACTION_VIEW on a file URI with the package-archive MIME type. NEW_TASK is
		// needed because the activity may be started from a context that is not an activity.
		PendingIntent pi = PendingIntent.getActivity(context, 1,
				new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.parse("file:///" + apk),
						"application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
						0);
		n.setContentIntent(pi);
		n.setTicker(context
                .getString(R.string.upgrade_notification_ticker));
		Bitmap icon = BitmapFactory.decodeResource(context
				.getResources(), R.drawable.logo);
		n.setLargeIcon(icon);
		n.setSmallIcon(R.drawable.logo_simple);
		// Tapping the notification also dismisses it.
		n.setAutoCancel(true);
		n.setPriority(Notification.PRIORITY_DEFAULT);

		Notification notification = n.build();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// remove other notification
		notificationManager.cancel(1100);
		notificationManager.notify(1100, notification);
	}
}
