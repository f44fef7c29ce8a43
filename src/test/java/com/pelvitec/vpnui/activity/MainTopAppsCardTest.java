/*
 * Checks the main screen's top-apps card. Four installed apps get 1, 4, 2 and 0 blocks through the
 * engine. The card must rank the three most blocked with their counts, open details for the first
 * row, and open app management from its menu.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.util.Z7Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTopAppsCardTest {

    @Test
    public void theTopAppsCardListsTheMostBlockedAppsAndOpensTheirDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[][] apps = { { "com.example.mail", "Mail" }, { "com.example.news", "News" }, { "com.example.game", "Game" }, { "com.example.maps", "Maps" } };
        for (String[] a : apps) {
            AppHost.install(a[0], a[1]);
        }
        AppHost.connect();
        // Counts match the apps array by index, and uid 10100 + i gives each app its own id. Maps,
        // with 0 blocks, is the one left off the three rows.
        int[] blocked = { 1, 4, 2, 0 };
        for (int i = 0; i < apps.length; i++) {
            for (int n = 0; n < blocked[i]; n++) {
                OCEngine.notifydataBlocked(10100 + i, apps[i][0], "ads.example.com", 0x20);
            }
        }
        Z7Prefs.setOnboardingShown(app, true);
        Z7Prefs.setTermsAgreed(app);
        MainActivity main = (MainActivity) AppHost.launch();

        View card = main.findViewById(R.id.top_apps_card);
        // Ranked by count, News (4) is first, Game (2) second and Mail (1) third. Every block
        // happened just now, so the daily, weekly and total figures all equal the count.
        assertEquals("News", text(card, R.id.app1_name));
        assertEquals("4", text(card, R.id.app1_blocked_total));
        assertEquals("4", text(card, R.id.app1_blocked_daily));
        assertEquals("Game 2", text(card, R.id.app2_name) + " " + text(card, R.id.app2_blocked_weekly));
        assertEquals("Mail 1", text(card, R.id.app3_name) + " " + text(card, R.id.app3_blocked_total));

        card.findViewById(R.id.app1_row).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDetails.class.getName(), details.getComponent().getClassName());
        // The details intent carries the chosen app as a Parcelable SSLApp under the key "app".
        assertEquals("com.example.news", ((SSLApp) details.getParcelableExtra("app")).getPackageName());

        Ui.choose(card, R.id.manage_apps);
        assertEquals(AppManagement.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the text of a view inside the card by id. A view that isn't a TextView throws
     * ClassCastException, and a missing one throws NullPointerException.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
