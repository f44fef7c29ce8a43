/*
 * Exercises the per-network traffic block lists of the proxy API against a fake installed package
 * with uid 10123. A block on the mobile network is expected to write that uid into the engine's
 * uid file under the home path, and an unblock to leave no uid there. A wifi block is then
 * followed through an update, sent as REMOVED and REPLACED broadcasts with the replacing flag, and
 * through a real removal, after which the list must be empty. Each broadcast batch is followed by
 * idling the main looper, so the receivers run before the asserts.
 */
package com.pelvitec.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.vpnui.app.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PacketBlockerTest {

	@Test
	public void theTrafficBlockListsKeepAnUpdatedAppAndDropAnUnblockedOrUninstalledOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.connect();
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		// The uid is what the engine file records, so the mobile-network block must write exactly
		// "10123" followed by a newline.
		game.applicationInfo.uid = 10123;
		shadowOf(app.getPackageManager()).installPackage(game);
		VPNProxyServiceAPIManager proxy = VPNProxyServiceAPIManager.getInstance();
		// on the active network (mobile), the engine blocks what the list holds, and no more once it is unblocked
		File engineUids = new File(Configuration.getOCHomePath(), "proxy_pktblock.uids");
		proxy.setTrafficBlockedApp(game.packageName, PacketBlocker.NETWORK_MOBILE, true);
		assertEquals("10123\n", new String(Files.readAllBytes(engineUids.toPath()), StandardCharsets.UTF_8));
		proxy.setTrafficBlockedApp(game.packageName, PacketBlocker.NETWORK_MOBILE, false);
		// length() is 0 both for an empty file and for a missing one, so this only checks that no
		// uid is left.
		assertEquals(0, engineUids.length());

		proxy.setTrafficBlockedApp(game.packageName, PacketBlocker.NETWORK_WIFI, true);
		assertEquals(Collections.singletonList(game.packageName), proxy.getTrafficBlockedApps(PacketBlocker.NETWORK_WIFI));

		// an update: REMOVED and REPLACED, both replacing
		for (String action : new String[] { Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED }) {
			app.sendBroadcast(new Intent(action, Uri.parse("package:" + game.packageName))
					.putExtra(Intent.EXTRA_UID, 10123).putExtra(Intent.EXTRA_REPLACING, true));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(game.packageName), proxy.getTrafficBlockedApps(PacketBlocker.NETWORK_WIFI));

		// The package is first deleted from the shadow package manager, so the state matches a
		// real uninstall, and this broadcast carries no replacing extra.
		shadowOf(app.getPackageManager()).deletePackage(game.packageName);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + game.packageName))
				.putExtra(Intent.EXTRA_UID, 10123));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(proxy.getTrafficBlockedApps(PacketBlocker.NETWORK_WIFI).isEmpty());
	}
}
