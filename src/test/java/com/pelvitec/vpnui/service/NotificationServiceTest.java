/*
 * Follows the new-app notification through the running app: connect the services, turn the VPN on,
 * install a package, then start NotificationService with the intent the engine would send. Nothing
 * runs the services the app asks for on its own, so started() pulls each request and the test
 * builds the service by hand: EnableBlockService first, then NotificationService again to clear
 * the offer. The test ends once the notification is gone, the package is in the blocked list and
 * the tunnel includes it after the VPN restarts.
 */
package com.pelvitec.vpnui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.pelvitec.proxy.AdsBlockApps;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	/**
	 * The notification is looked up by this tag together with the id sent in the show intent, so
	 * both must match.
	 */
	private static final String TAG = "com.pelvitec.adclear.appinstall";
	private static final String GAME = "com.example.game";

	@Test
	public void theNewAppNotificationsBlockButtonBlocksTheAppsAds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final ServiceAPIManager api = AppHost.connect();
		ShadowVpnService.setPrepareResult(null);
		api.enableOptimization();
		AppHost.awaitVpnStatus(1, 0);
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		shadowOf(app.getPackageManager()).installPackage(game);

		// what the engine's package receiver sends when an app is installed
		Intent show = new Intent("com.pelvitec.asimov.adclear.SHOW_NOTIFICATION").setPackage(app.getPackageName())
				.putExtra("NOTIFICATION_TYPE", "TYPE_SHOW").putExtra("NOTIFICATION_TAG", TAG)
				.putExtra("NOTIFICATION_ID", 30162).putExtra("packageName", GAME).putExtra("appName", "Game");
		Robolectric.buildService(NotificationService.class, show).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification offer = notifications.getNotification(TAG, 30162);
		// The block button is the second action, at index 1.
		assertEquals("Block ads", offer.actions[1].title.toString());
		// a swipe-away still reaches the service
		assertFalse(shadowOf(offer.deleteIntent).isCanceled());
		assertEquals("TYPE_DELETE", shadowOf(offer.deleteIntent).getSavedIntent().getStringExtra("NOTIFICATION_TYPE"));

		// Sending the action's PendingIntent only records a service start; nothing runs that start
		// until the test builds the service.
		offer.actions[1].actionIntent.send();
		Robolectric.buildService(EnableBlockService.class, started(app, "com.pelvitec.asimov.adclear.ENABLE_APP_BLOCKING"))
				.create().startCommand(0, 1);
		Robolectric.buildService(NotificationService.class, started(app, "com.pelvitec.asimov.adclear.SHOW_NOTIFICATION"))
				.create().startCommand(0, 1);
		assertNull(notifications.getNotification(TAG, 30162));
		assertTrue(api.getAdBlockedApps().contains(GAME));
		// The VPN was restarted, and its tunnel now takes the app.
		AppHost.await("the tunnel takes the app", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AdsBlockApps.getInstance().getVpnAllowedAppInDoze().contains(GAME);
			}
		});
		// After the restart, the status must come back to the pair (1, 0).
		AppHost.awaitVpnStatus(1, 0);
	}

	/** The next service start the app asked for with this action; the host runs it. */
	private static Intent started(Application app, String action) {
		// Idles first so that starts posted to the main thread get recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!action.equals(intent.getAction()));
		return intent;
	}
}
