/*
 * Tests the About screen's update check against the StandInServer rule, which serves the upgrade
 * files and runs the download service. checkForUpdate builds a fresh About, taps the check button
 * and idles so the service start is recorded. It then runs DownloaderService to completion and
 * idles again, so the result reaches the screen. The first test expects a newer served version and
 * a downloaded file equal to the served apk; the second rewrites version.properties to reach the
 * no-update and failed-download paths.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.testutil.Screens;
import com.pelvitec.testutil.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {
	@Rule
	public StandInServer server = new StandInServer();

	private About checkForUpdate() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		about.findViewById(R.id.btn_check_update).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only DownloaderService starts are run; the idle before this call is what gets the start
		// recorded.
		server.runStartedServices(DownloaderService.class);
		shadowOf(Looper.getMainLooper()).idle();
		return about;
	}

	@Test
	public void theCheckDownloadsANewerVersionAndOffersToInstallIt() throws Exception {
		About about = checkForUpdate();
		Button button = (Button) about.findViewById(R.id.btn_check_update);
		assertEquals(about.getString(R.string.btn_text_find_new_version), button.getText().toString());

		button.performClick();
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data path must name a local file whose contents equal the served
		// 1.1 apk, which shows that the download copied it.
		assertEquals(server.read("upgrade/adclear-1.1.apk"), new String(Files.readAllBytes(Paths.get(install.getData().getPath())), "UTF-8"));
	}

	@Test
	public void theCheckReportsNoUpdateOrAFailedDownload() throws Exception {
		// A served version_code of 1 is expected to take the no-update path, which shows the
		// has_new_version string.
		server.write("upgrade/version.properties", "version_code=1\nversion_name=1.0\npackage=adclear-1.0.apk\n");
		About about = checkForUpdate();
		assertNotNull(Screens.find(about.getWindow().getDecorView(), about.getString(R.string.has_new_version)));

		// A version_code of 3 points the download at the 1.2 apk, which is expected to fail, so
		// the failure text shows and the button returns to its check label.
		server.write("upgrade/version.properties", "version_code=3\nversion_name=1.2\npackage=adclear-1.2.apk\n");
		about = checkForUpdate();
		assertNotNull(Screens.find(about.getWindow().getDecorView(), about.getString(R.string.update_check_failed)));
		assertEquals(about.getString(R.string.check_update), ((Button) about.findViewById(R.id.btn_check_update)).getText().toString());
	}
}
