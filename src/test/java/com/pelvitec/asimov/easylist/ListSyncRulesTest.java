/*
 * Exercises EasyListSyncService with no engine running. A forced sync fetches the lists whose MD5
 * changed on the server, and it keeps the old copy when a download does not match the MD5 that the
 * check reply promised. A sync check made before the interval has passed leaves the config as it
 * is. The static helpers read local list files and config entries, and EasyListSyncServiceTest
 * uses them too.
 */
package com.pelvitec.asimov.easylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.testutil.StandInServer;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.MD5;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sync's rules, with the app started but no engine: each test begins with no lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSyncRulesTest {
	@Rule
	public StandInServer server = new StandInServer();

	private final Application app = RuntimeEnvironment.getApplication();

	static String list(String file) {
		return IOUtils.readTextFromFile(Configuration.getAdsEasylistFile(file));
	}

	/**
	 * Searches the ads config; the two-argument form lets callers search the privacy config
	 * instead.
	 */
	private static EasyListItem item(String id) {
		return item(Configuration.getAdsEasylistConfigPath(), id);
	}

	/**
	 * Returns null when no entry has the id, so a caller that goes on to call getMd5 or isActive
	 * fails with a NullPointerException.
	 */
	static EasyListItem item(String configPath, String id) {
		for (EasyListItem item : EasyListUtil.getLocalEasyListConfig(configPath).getEasylists()) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Hex of the MD5 of the UTF-8 bytes, the form that appears in check.do and in
	 * EasyListItem.getMd5.
	 */
	static String md5(String text) {
		return MD5.toHex(MD5.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The force trigger asks for a service start, and runStartedServices then runs it, so the
	 * assertions that follow see the sync's result.
	 */
	private void sync() {
		EasyListSyncService.triggerForceSync(app);
		server.runStartedServices(EasyListSyncService.class);
	}

	@Test
	public void aChangedListIsFetchedAndOneThatFailsItsMd5IsRefused() throws Exception {
		sync();
		String english = list("easylist");
		String englishMd5 = item("english").getMd5();
		String social = "||social.example^\n";
		// Rewrites the check reply: social's MD5 now matches the new social file, while english's
		// MD5 is set for text that easylist.esy will not serve, so only the social download passes
		// its check.
		server.write("easylist/check.do", server.read("easylist/check.do")
				.replace(md5(list("social")), md5(social))
				.replace(englishMd5, md5("||expected.example^\n")));
		server.write("easylist/social.esy", social);
		server.write("easylist/easylist.esy", "||tampered.example^\n");

		sync();

		assertEquals(social, list("social"));
		assertEquals(english, list("easylist"));
		assertEquals(englishMd5, item("english").getMd5());
		// The rejected download must leave no temp file behind for easylist.
		assertFalse(new File(Configuration.getAdsEasylistTempFile("easylist")).exists());
	}

	@Test
	public void aCheckBeforeTheIntervalHasPassedDoesNotSync() throws Exception {
		sync();
		// Only the display name changes here, so if the check did sync, item("social").getName()
		// would become "Share Buttons".
		server.write("easylist/check.do", server.read("easylist/check.do").replace("Social Widgets", "Share Buttons"));

		EasyListSyncService.triggerSyncCheck(app);
		server.runStartedServices(EasyListSyncService.class);
		assertEquals("Social Widgets", item("social").getName());
	}
}
