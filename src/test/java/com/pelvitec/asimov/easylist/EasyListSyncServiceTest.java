package com.pelvitec.asimov.easylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.testutil.StandInServer;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.MD5;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasyListSyncServiceTest {
	@Rule
	public StandInServer server = new StandInServer();

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Z7Shared.context = context;
		Configuration.createOCHomePath(context);
	}

	private static String list(String file) {
		return IOUtils.readTextFromFile(Configuration.getAdsEasylistFile(file));
	}

	private static EasyListItem item(String configPath, String id) {
		for (EasyListItem item : EasyListUtil.getLocalEasyListConfig(configPath).getEasylists()) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static String md5(String text) {
		return MD5.toHex(MD5.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private void sync() {
		EasyListSyncService.triggerForceSync(context);
		server.runStartedServices(EasyListSyncService.class);
	}

	@Test
	public void aForcedSyncFetchesEachListAndKeepsTheUsersChoice() throws Exception {
		EasyListUtil.saveEasyListConfig(new com.google.gson.Gson().fromJson(
				"{\"easylists\":[{\"id\":\"easylist\",\"name\":\"English List\",\"active\":false,\"default\":true,\"file\":\"easylist\"}]}",
				EasyListConfig.class), Configuration.getAdsEasylistConfigPath());

		sync();

		assertEquals(server.read("easylist/easylist.esy"), list("easylist"));
		assertEquals(server.read("easylist/easylistgermany.esy"), list("easylistgermany"));
		assertFalse(item(Configuration.getAdsEasylistConfigPath(), "easylist").isActive());
		assertTrue(item(Configuration.getAdsEasylistConfigPath(), "mobile_ads").isActive());
		assertFalse(item(Configuration.getAdsEasylistConfigPath(), "easylistgermany").isActive());
	}

	@Test
	public void aChangedListIsFetchedAndOneThatFailsItsMd5IsRefused() throws Exception {
		sync();
		String english = list("easylist");
		String englishMd5 = item(Configuration.getAdsEasylistConfigPath(), "easylist").getMd5();
		String german = "||neu.example.de^\n";
		server.write("easylist/check.do", server.read("easylist/check.do")
				.replace(item(Configuration.getAdsEasylistConfigPath(), "easylistgermany").getMd5(), md5(german))
				.replace(englishMd5, md5("||expected.example^\n")));
		server.write("easylist/easylistgermany.esy", german);
		server.write("easylist/easylist.esy", "||tampered.example^\n");

		sync();

		assertEquals(german, list("easylistgermany"));
		assertEquals(english, list("easylist"));
		assertEquals(englishMd5, item(Configuration.getAdsEasylistConfigPath(), "easylist").getMd5());
		assertFalse(new File(Configuration.getAdsEasylistTempFile("easylist")).exists());
	}

	@Test
	public void aCheckSyncsOnlyOnceTheStoredIntervalHasPassed() throws Exception {
		sync();
		server.write("easylist/check.do", server.read("easylist/check.do").replace("German List", "Deutsche Liste"));

		EasyListSyncService.triggerSyncCheck(context);
		PrivacyListSyncService.triggerSyncCheck(context);
		server.runStartedServices(EasyListSyncService.class, PrivacyListSyncService.class);
		assertEquals("German List", item(Configuration.getAdsEasylistConfigPath(), "easylistgermany").getName());
		assertEquals(server.read("privacylist/easyprivacy.esy"), list("easyprivacy"));
		assertTrue(item(Configuration.getAdsPrivacylistConfigPath(), "easyprivacy").isActive());

		new EasyListSyncService().setCheckInterval(1);
		Thread.sleep(5);
		EasyListSyncService.triggerSyncCheck(context);
		server.runStartedServices(EasyListSyncService.class);
		assertEquals("Deutsche Liste", item(Configuration.getAdsEasylistConfigPath(), "easylistgermany").getName());
	}
}
