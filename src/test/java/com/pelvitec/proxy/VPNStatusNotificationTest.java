/*
 * Drives the VPN-off notification end to end. It waits until the status notification is posted,
 * checks that its first action is titled "Enable VPN", sends that action's pending intent and
 * expects the prepare activity to start. A null prepare result on Robolectric's VPN shadow means
 * permission is already granted, so running that activity should bring the VPN up. After that, no
 * notification may remain under the global id.
 */
package com.pelvitec.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.vpnui.activity.PrepareVPNFromNotification;
import com.pelvitec.vpnui.app.AppHost;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VPNStatusNotificationTest {

	@Test
	public void theVpnOffNotificationsButtonTurnsTheVpnOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.connect();
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The VPN starts off, and says so.
		AppHost.await("the VPN-off notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notifications.getNotification(VPNStatusNotification.Global_Notificatoin_Id) != null;
			}
		});
		Notification off = notifications.getNotification(VPNStatusNotification.Global_Notificatoin_Id);
		assertEquals("Enable VPN", off.actions[0].title.toString());

		ShadowVpnService.setPrepareResult(null);
		off.actions[0].actionIntent.send();
		// Idling runs the work queued on the main looper by the sent pending intent, so the
		// activity start is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent prepare = shadowOf(app).getNextStartedActivity();
		assertEquals(PrepareVPNFromNotification.class.getName(), prepare.getComponent().getClassName());
		Robolectric.buildActivity(PrepareVPNFromNotification.class, prepare).create();

		// Waits until the host reports the status given by these arguments; checking for the
		// notification only afterwards keeps the assert from passing before the VPN has changed
		// state.
		AppHost.awaitVpnStatus(1, 0);
		assertNull(notifications.getNotification(VPNStatusNotification.Global_Notificatoin_Id));
	}
}
