/*
 * Checks that a forced update shows a message bar on the main screen once its download has run.
 * Clicking the bar must start installing the downloaded package and hide the bar. Before
 * MainActivity starts, the test broadcasts the forced-update action and drains the main looper so
 * the receiver runs. It then runs the DownloaderService starts queued against the server rule and
 * connects, so the screen opens after the download has finished.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.testutil.StandInServer;
import com.pelvitec.vpnui.app.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityUpdateBarTest {
	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void theUpdateBarOffersTheDownloadWaitingToBeInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.pelvitec.asimov.USER_FORCE_UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		server.runStartedServices(DownloaderService.class);
		AppHost.connect();

		Activity main = AppHost.start(new Intent(app, MainActivity.class));
		View bar = main.findViewById(R.id.msg_bar_layout);
		assertEquals(View.VISIBLE, bar.getVisibility());

		bar.performClick();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// substring(1) drops the first character of the URI path, and what remains must equal the
		// absolute path of asimov_upgrade.apk in the app's files directory.
		assertEquals(app.getFileStreamPath("asimov_upgrade.apk").getAbsolutePath(), install.getData().getPath().substring(1));
		assertEquals(View.GONE, bar.getVisibility());
	}
}
