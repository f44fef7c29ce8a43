/*
 * Handles a signal that YouTube is running by logging certificate-state analytics events and,
 * once, showing a YouTube explanation to the user. Nothing happens when the engine service is
 * absent or its latest VPN status equals 2. The cert and no-cert report flags in OCEnginePrefs are
 * flipped as a pair, so each event is logged once per change of certificate state. The explanation
 * is only offered when the certificate is installed and valid, as a notification on API 21 and
 * later or through a reminder service on older versions.
 */
package com.pelvitec.asimov.ocengine.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelvitec.asimov.R;
import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEnginePrefs;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;

public class YoutubeWarningShow {
	private static final Logger logger = Logger.getLogger(YoutubeWarningShow.class);
	private static final String className = YoutubeWarningShow.class.getName();

	public static void handleYoutubeRunning() {
		if (OCEngine.get_ocEngineService() != null) {
			int latestVPNSatus = OCEngine.get_ocEngineService().getLatestVPNSatus();

			// All further work is skipped when the status equals 2; every other value proceeds.
			if(2 != latestVPNSatus){
				if (!isCertInstalled()) {
					// Setting one flag and clearing the other lets the opposite event fire again
					// later: with no certificate, the first call logs YouTube_No_Cert and repeated
					// calls stay silent; once a certificate appears, YouTube_Cert is logged once.
					if (!OCEnginePrefs.isEventNoCertReported()) {
						logger.debug("no cert reporting.");
						AnalyticsLogger.logContentView(className, className, "YouTube_No_Cert");
						OCEnginePrefs.setEventNoCertReported(true);
						OCEnginePrefs.setEventCertReported(false);
					}
				} else {
					if (!OCEnginePrefs.isEventCertReported()) {
						logger.debug("cert reporting.");
						AnalyticsLogger.logContentView(className, className, "YouTube_Cert");
						OCEnginePrefs.setEventCertReported(true);
						OCEnginePrefs.setEventNoCertReported(false);
					}

					// The initial and reboot flags are always set together, so whichever
					// explanation runs first suppresses the other; the reboot text only appears
					// when the initial flag is already true and the reboot flag has been cleared
					// elsewhere.
					if (!OCEnginePrefs.isYoutubeExplainationShown()) {
						AnalyticsLogger.logContentView(className, className, "Show_Initial_YouTube_Explanation");

						OCEnginePrefs.setYoutubeExplainationShown(true);
						OCEnginePrefs.setYoutubeRebootExplainationShown(true);

						// Only API 21 and later get the notification; older versions hand the text
						// to the reminder service instead.
						if (android.os.Build.VERSION.SDK_INT >= 21) {
							showYoutubeNotification(Z7Shared.context, Z7Shared.context.getString(R.string.youtube_warning_title), Z7Shared.context.getString(R.string.youtube_warning_text));
						} else {
							startYoutubeReminder(Z7Shared.context, Z7Shared.context.getString(R.string.youtube_warning_text));
						}
					} else if (!OCEnginePrefs.isYoutubeRebootExplainationShown()) {
						AnalyticsLogger.logContentView(className, className, "Show_Reboot_YouTube_Explanation");

						OCEnginePrefs.setYoutubeRebootExplainationShown(true);
						OCEnginePrefs.setYoutubeExplainationShown(true);

						if (android.os.Build.VERSION.SDK_INT >= 21) {
							showYoutubeNotification(Z7Shared.context, Z7Shared.context.getString(R.string.youtube_warning_title), Z7Shared.context.getString(R.string.youtube_reboot_warning_text));
						} else {
							startYoutubeReminder(Z7Shared.context, Z7Shared.context.getString(R.string.youtube_reboot_warning_text));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a high-priority big-text notification under id 1001 whose tap fires the
	 * START_YOUTUBE_FAQ action.
	 */
	private static void showYoutubeNotification(Context ctx, String title, String text) {
		logger.debug("createYoutubeNotification, title: " + title + ", text: " + text);
		Context context = ctx.getApplicationContext();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		builder.setContentText(text);

		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.pelvitec.asimov.adclear.START_YOUTUBE_FAQ");
		// NEW_TASK together with CLEAR_TASK launches the target activity into a fresh task,
		// clearing any activities already in it.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.putExtra("youtube_notification_id", 1001);
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with request code 0 and a
		// matching intent before creating this one, so an older one is not reused.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		builder.setContentIntent(intent);
		NotificationCompat.BigTextStyle largeNotificationStyle = new NotificationCompat.BigTextStyle();
		largeNotificationStyle.bigText(text);
		builder.setStyle(largeNotificationStyle);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
		builder.setContentIntent(intent);
		builder.setSmallIcon(R.drawable.logo_simple);
		// setPriority is only called on API 16 and later.
		if (Build.VERSION.SDK_INT >= 16) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}

		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling before notifying reposts the notification instead of updating it in place; id
		// 1001 means at most one such notification is shown at a time.
		notificationManager.cancel(1001);
		notificationManager.notify(1001, notification);
	}

	/**
	 * setPackage limits the intent to this app's own package; any failure to start the service is
	 * logged and swallowed, so the caller never sees it.
	 */
	private static void startYoutubeReminder(Context context, String content) {
		logger.debug("createYoutubeToast");
		try {
			Intent intent = new Intent("com.pelvitec.asimov.adclear.START_YOUTUBE_REMINDER");
			intent.putExtra("ReminderContent", content);
			intent.setPackage(context.getPackageName());

			context.startService(intent);
		}catch(Exception e) {
			logger.error("Failed to start service.", e);
		}
	}
	
	/**
	 * True only when the CA certificate is installed and not marked invalid; any exception from
	 * the installer is logged and counts as no certificate.
	 */
	private static boolean isCertInstalled(){
		boolean certInstalled = false;
		
		try {
			certInstalled = CACertInstaller.getInstance().isCACertInstalled() && !CACertInstaller.getInstance().isCACertInvalid();
		} catch (Exception e) {
			logger.error("Failed to get certificate install status", e);
		}

		return certInstalled;
	}
}
