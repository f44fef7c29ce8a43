package com.pelvitec.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VPNProxyServiceTest {

	@Test
	public void theVpnGoesOnAndOffAndTheAppIsTold() throws Exception {
		ServiceAPIManager api = AppHost.connect();
		ShadowVpnService.setPrepareResult(null);
		api.enableOptimization();
		AppHost.awaitVpnStatus(1, 0);
		assertTrue(Utils.isVPNEnabled());

		api.disableOptimization();
		AppHost.awaitVpnStatus(2, 1);
		assertFalse(Utils.isVPNEnabled());
	}
}
