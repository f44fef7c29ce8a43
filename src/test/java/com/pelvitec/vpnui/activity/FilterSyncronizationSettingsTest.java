/*
 * Tests the sync-interval screen against a StandInServer rule. Each interval button stores its
 * period in milliseconds. "Sync now" then fetches the server's changed check file into the local
 * configuration, and the next check is scheduled about one interval (the last one chosen, a day)
 * from now.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.easylist.EasyListSyncService;
import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.testutil.Screens;
import com.pelvitec.testutil.StandInServer;
import com.pelvitec.util.IOUtils;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterSyncronizationSettingsTest {
	@Rule
	public StandInServer server = new StandInServer();

	@Test
	public void theChosenIntervalIsStoredAndSyncNowSyncs() throws Exception {
		final FilterSyncronizationSettings screen = Robolectric.setupActivity(FilterSyncronizationSettings.class);
		// A forced sync is run once so the first list data is in place before the server's check
		// file is changed.
		EasyListSyncService.triggerForceSync(screen);
		server.runStartedServices(EasyListSyncService.class);
		server.write("easylist/check.do", server.read("easylist/check.do").replace("Social Widgets", "Share Buttons"));

		List<Long> stored = new ArrayList<Long>();
		for (int id : new int[] { R.id.sync_minute, R.id.sync_hour, R.id.sync_day }) {
			screen.findViewById(id).performClick();
			stored.add(Z7Prefs.getSyncTime(screen));
		}
		// Minute, hour and day give 60000, 3600000 and 86400000 ms.
		assertEquals(Arrays.asList(60000L, 3600000L, 86400000L), stored);

		Screens.find(screen.getWindow().getDecorView(), screen.getString(R.string.sync_now)).performClick();
		// The screen shows "Synchronized!" once the sync has been requested; the service started
		// by it is then run to fetch the changed file.
		AppHost.await("the sync is asked for", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Screens.find(screen.getWindow().getDecorView(), "Synchronized!") != null;
			}
		});
		server.runStartedServices(EasyListSyncService.class);
		assertTrue(IOUtils.readTextFromFile(Configuration.getAdsEasylistConfigPath()).contains("Share Buttons"));
		long nextCheck = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
		// The day button was clicked last, so the next alarm should fall about 86400000 ms from
		// now, within one minute.
		assertTrue(Math.abs(nextCheck - System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) < TimeUnit.MINUTES.toMillis(1));
		// clickMenuItem returns true only if the screen handled the home (up) button.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
	}
}
