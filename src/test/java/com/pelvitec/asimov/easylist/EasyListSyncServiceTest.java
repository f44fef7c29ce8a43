/*
 * Runs both list syncs after the engine has started, with "english" switched off beforehand, and
 * checks the whole chain. Each file the server offers lands locally byte for byte, the local
 * config records the filterlist's MD5 and the active flags, and the engine log shows one "easylist
 * updated" line per list set. It borrows list, item and md5 from ListSyncRulesTest, so they read
 * the same config paths here.
 */
package com.pelvitec.asimov.easylist;

import static com.pelvitec.asimov.easylist.ListSyncRulesTest.item;
import static com.pelvitec.asimov.easylist.ListSyncRulesTest.list;
import static com.pelvitec.asimov.easylist.ListSyncRulesTest.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.testutil.StandInServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

public class EasyListSyncServiceTest extends EngineHost {
	@Rule
	public StandInServer server = new StandInServer();

	private void runSyncs() {
		// Runs whatever starts of the two sync services are pending, and the test expects the
		// engine start to have queued them.
		server.runStartedServices(EasyListSyncService.class, PrivacyListSyncService.class);
	}

	@Test
	public void theEngineStartSyncsBothListSetsAndTellsTheEngine() throws Exception {
		api.setEasyListActive(Collections.<String>emptyList(), Arrays.asList("english"));

		runSyncs();

		assertEquals(server.read("easylist/filterlist.esy"), list("filterlist"));
		assertEquals(server.read("easylist/social.esy"), list("social"));
		assertEquals(md5(list("filterlist")), item(Configuration.getAdsEasylistConfigPath(), "filter").getMd5());
		// english was in the second list given to setEasyListActive, the list of ids to turn off,
		// so it must stay off after the sync rewrites the config; social was never named and stays
		// off as well.
		assertFalse(item(Configuration.getAdsEasylistConfigPath(), "english").isActive());
		assertTrue(item(Configuration.getAdsEasylistConfigPath(), "filter").isActive());
		assertFalse(item(Configuration.getAdsEasylistConfigPath(), "social").isActive());
		assertEquals(server.read("privacylist/easyprivacy.esy"), list("easyprivacy"));
		assertTrue(item(Configuration.getAdsPrivacylistConfigPath(), "easyprivacy").isActive());
		assertTrue(read(home("crcs/oc_engine.log")).contains("easylist updated type=0"));
		// Each list set must produce its own log line, type=0 for the ads lists and type=1 for the
		// privacy list.
		assertTrue(read(home("crcs/oc_engine.log")).contains("easylist updated type=1"));
	}
}
