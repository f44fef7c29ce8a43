/*
 * Tests pull-to-refresh on the EasyList screen against a StandInServer rule that serves the list
 * files. A first sync fills the list with "Social Widgets". The server's check file then renames
 * that entry and swaps in the checksum of new list content. A refresh followed by running the sync
 * service makes the screen show the new name, and the new list text is written to disk.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.easylist.EasyListSyncService;
import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.testutil.Screens;
import com.pelvitec.testutil.StandInServer;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.MD5;
import com.pelvitec.vpnui.app.AppHost;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EasyListActivityTest {
	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void pullingToRefreshSyncsAndShowsAChangedList() throws Exception {
		AppHost.connect();
		server.runStartedServices(EasyListSyncService.class);
		final Activity screen = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), EasyListActivity.class));
		final ListView lists = (ListView) screen.findViewById(R.id.easylist_listview);
		// Screens.find returns null when no view shows the given text, so this asserts the first
		// sync's entry is on screen.
		assertNotNull(Screens.find(lists, "Social Widgets"));

		String social = "||social.example^\n";
		// The check file's entry for the social list gets the new name, and its checksum becomes
		// that of the new content, so the listed checksum matches the file served next.
		server.write("easylist/check.do", server.read("easylist/check.do").replace("Social Widgets", "Share Buttons")
				.replace(md5(server.read("easylist/social.esy")), md5(social)));
		server.write("easylist/social.esy", social);

		SwipeRefreshLayout pull = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
		// The refresh only starts the sync service, so the test runs it here and then polls until
		// the list shows the renamed entry.
		server.runStartedServices(EasyListSyncService.class);
		AppHost.await("the list is reloaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Screens.find(lists, "Share Buttons") != null;
			}
		});
		assertNull(Screens.find(lists, "Social Widgets"));
		assertEquals(social, IOUtils.readTextFromFile(Configuration.getAdsEasylistFile("social")));
	}

	/**
	 * Hex string of the MD5 digest of the text's UTF-8 bytes, in the form used by the check file.
	 */
	private static String md5(String text) {
		return MD5.toHex(MD5.digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
