/*
 * Checks recovery after the system revokes the VPN. Consent is withdrawn before the revoke, and
 * the status must then move to (2, 19). A START_PREPARE intent flagged as disabled by a third
 * party opens PrepareVPN, whose dialog leads to the system consent activity. Granting that consent
 * brings the VPN back and closes the screen.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class PrepareVPNTest {

	@Test
	public void afterAThirdPartyDisableTheUserIsAskedAndTheVpnComesBack() throws Exception {
		ServiceAPIManager api = AppHost.connect();
		ShadowVpnService.setPrepareResult(null);
		api.enableOptimization();
		AppHost.awaitVpnStatus(1, 0);

		// Another app takes the VPN: the system revokes ours, and our consent is gone.
		Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
		// A non-null prepare result makes VpnService.prepare report that consent is needed and
		// return this intent.
		ShadowVpnService.setPrepareResult(consent);
		AppHost.proxyService.onRevoke();
		AppHost.awaitVpnStatus(2, 19);
		// The revoke check then finds another app's tun up and asks the user (this host has no
		// tun of its own, so the test sends what the status poller sends then).
		Intent prepare = new Intent("com.pelvitec.asimov.adclear.START_PREPARE").putExtra("extra_vpn_disabled_by_third_party_app", true);
		Activity screen = AppHost.start(prepare);
		assertEquals(PrepareVPN.class, screen.getClass());
		Ui.press(screen, "prepareVPNDialog", DialogInterface.BUTTON_POSITIVE);

		// The user gives consent again.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Only the action is compared, so the screen must start the same consent intent that
		// prepare returned.
		assertEquals(consent.getAction(), asked.getAction());
		// Reset to null before the result so the service's restart finds consent given.
		ShadowVpnService.setPrepareResult(null);
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
		AppHost.awaitVpnStatus(1, 0);
		assertTrue(screen.isFinishing());
	}
}
