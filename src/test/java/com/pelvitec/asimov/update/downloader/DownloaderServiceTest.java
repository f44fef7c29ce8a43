package com.pelvitec.asimov.update.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.testutil.StandInServer;

import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
	@Rule
	public StandInServer server = new StandInServer();

	private final Application app = RuntimeEnvironment.getApplication();

	private String askForUpdate() {
		app.sendBroadcast(new Intent("com.pelvitec.asimov.USER_FORCE_UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		server.runStartedServices(DownloaderService.class);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void aNewerVersionIsDownloadedAndWaitsToBeInstalled() throws Exception {
		assertEquals("com.pelvitec.asimov.NEW_APK_READY", askForUpdate());
		assertEquals("1.1", DownloaderService.fetchUpgradeAPKVersion(app));
		assertEquals(server.read("upgrade/adclear-1.1.apk"), new String(Files.readAllBytes(app.getFileStreamPath("asimov_upgrade.apk").toPath()), "UTF-8"));
	}

	@Test
	public void noNewerVersionOrAMissingPackageLeavesNothingWaiting() throws Exception {
		server.write("upgrade/version.properties", "version_code=1\nversion_name=1.0\npackage=adclear-1.1.apk\n");
		assertEquals("com.pelvitec.asimov.NO_APK_UPDATE", askForUpdate());
		assertNull(DownloaderService.fetchUpgradeAPKVersion(app));

		server.write("upgrade/version.properties", "version_code=3\nversion_name=1.2\npackage=adclear-1.2.apk\n");
		assertEquals("com.pelvitec.asimov.DOWNLOAD_FAILED", askForUpdate());
		assertNull(DownloaderService.fetchUpgradeAPKVersion(app));
	}
}
