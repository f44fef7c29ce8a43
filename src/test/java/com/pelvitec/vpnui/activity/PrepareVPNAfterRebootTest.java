/*
 * Checks that a boot brings the VPN back only while the auto-start preference is on. With it off,
 * no VPN service start carrying the reboot extra is queued. With it on, the queued start is handed
 * to the service, which after a delay starts PrepareVPNAfterReboot. Once that screen's consent
 * request is granted, the VPN restarts and the screen finishes.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.proxy.VPNProxyService;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class PrepareVPNAfterRebootTest {

	@Test
	public void afterARebootTheVpnComesBackOnlyWithTheRestartSettingOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.connect();
		Z7Prefs.setVPNAutoStart(app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// rebootStart drains the queued service starts, so the second boot reads from an emptied
		// queue and cannot see the first boot's starts.
		assertNull(rebootStart(app));

		Z7Prefs.setVPNAutoStart(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// the host hands the start to the VPN service, which reminds the user half a minute later
		AppHost.proxyService.onStartCommand(rebootStart(app), 0, 1);
		// 31 seconds of looper time passes the half-minute reminder delay by one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		AppHost.awaitVpnStatus(2, 14);
		Intent next = shadowOf(app).getNextStartedActivity();
		// Other activities may have started first, so starts are skipped until one names
		// PrepareVPNAfterReboot; intents without a component are skipped too.
		while (next.getComponent() == null || !PrepareVPNAfterReboot.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(app).getNextStartedActivity();
		}
		// the screen asks for the user's consent, which the user gives
		Activity screen = AppHost.start(next);
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Consent is made to count as given before the result arrives, so the restart that follows
		// doesn't ask again.
		ShadowVpnService.setPrepareResult(null);
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
		AppHost.awaitVpnStatus(1, 0);
		assertTrue(screen.isFinishing());
	}

	/** The start of the VPN service that a boot asked for, or null. */
	private static Intent rebootStart(Application app) {
		Intent intent;
		// Consumes queued service starts one by one until one carries the reboot extra; the others
		// are discarded.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.hasExtra(VPNProxyService.ON_REBOOT_ACTION)) {
				assertEquals(VPNProxyService.class.getName(), intent.getComponent().getClassName());
				return intent;
			}
		}
		return null;
	}
}
