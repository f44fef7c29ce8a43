/*
 * Checks the statistics card on the main screen: its count follows the period chosen in the card's
 * menu, the share item quotes the all-time count, and the filtering-log entry opens FilterLog.
 * Blocks are seeded in two ways: three live notifications to the engine and two rows written
 * straight into the blocked-items table with chosen timestamps. Apart from the fixed all-time
 * total of 5, each expected count is read back from ServiceAPIManager. Which seeded rows fall in a
 * period depends on the current date.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.statistic.StatisticDBAPI;
import com.pelvitec.statistic.TableDCBlocked;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainStatsCardTest {

    @Test
    public void theStatisticsCardShowsTheEnginesCountForThePeriodItsMenuChooses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceAPIManager api = AppHost.connect();
        // Three blocks are reported now through the engine; with the two back-dated rows they make
        // the all-time total of 5.
        for (int i = 0; i < 3; i++) {
            OCEngine.notifydataBlocked(10101, "com.example.news", "ads.example.com", 0x20);
        }
        // items the engine blocked at the start of this week and 40 days ago
        blockedAt(app, Utils.getTimeLastWeek());
        // The 40-day-old row must fall outside the monthly window. The later check that the
        // monthly count differs from 5 depends on it.
        blockedAt(app, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
        Z7Prefs.setOnboardingShown(app, true);
        Z7Prefs.setTermsAgreed(app);
        MainActivity main = (MainActivity) AppHost.launch();
        View card = main.findViewById(R.id.block_stats_card);
        TextView count = (TextView) card.findViewById(R.id.ad_block_count);

        assertEquals(String.valueOf(api.getDailyAdsBlocked()), count.getText().toString());
        Ui.choose(card, R.id.blocked_all);
        // All-time is fixed at 5: the three engine blocks plus the two inserted rows.
        assertEquals("5", count.getText().toString());
        Ui.choose(card, R.id.blocked_weekly);
        assertEquals(String.valueOf(api.getTotalAdsBlocked(Utils.getTimeLastWeek())), count.getText().toString());
        Ui.choose(card, R.id.blocked_monthly);
        assertEquals(String.valueOf(api.getTotalAdsBlocked(Utils.getTimeLastMonth())), count.getText().toString());
        assertNotEquals("5", count.getText().toString());
        Ui.choose(card, R.id.blocked_today);
        assertEquals(String.valueOf(api.getDailyAdsBlocked()), count.getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        // The share item starts an intent that wraps the share intent in EXTRA_INTENT, and its
        // text quotes 5, the all-time total.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("AdClear has blocked 5 ads for me.", share.getStringExtra(Intent.EXTRA_TEXT));

        Ui.choose(card, R.id.filtering_log);
        assertEquals(FilterLog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes one blocked-item row straight into the statistics database, bypassing the engine, so
     * its timestamp can be any moment. Only the time varies between calls; uid, app, host and
     * category stay fixed.
     */
    private static void blockedAt(Application app, long time) {
        StatisticDBAPI.DCBlockedT item = new StatisticDBAPI.DCBlockedT();
        item.timeStamp = time;
        item.appId = 10102;
        item.appName = "com.example.game";
        item.host = "ads.example.com";
        item.dataCategory = 0x20;
        new StatisticDBAPI(app).getWritableDatabase().insert(TableDCBlocked.getTableName(), null, TableDCBlocked.addRecord(item));
    }
}
