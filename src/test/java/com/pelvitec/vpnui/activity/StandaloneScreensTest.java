/*
 * Starts screens that nothing else opens, setting engine state through OCEngine beforehand and
 * reading results back through the inherited api. Screens that load asynchronously are polled with
 * waitFor until a progress view hides or an adapter appears, and only then are their rows read.
 * Only com.example.news is installed, with a styled label, so its rows show that label, while the
 * uninstalled com.example.game shows its package name.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens that nothing in the app opens: each works when started.
 */
public class StandaloneScreensTest extends EngineHost {

    @Override
    protected void beforeEngine() {
        // its label is styled text, as a label with markup is
        AppHost.install("com.example.news", new SpannedString("World News"));
    }

    @Test
    public void advancedProtectionSetsHttpsFilteringPerAppAndLeadsToDomainsAndTheCertificate() throws Exception {
        ActivityController<AdvancedProtection> controller = Robolectric.buildActivity(AdvancedProtection.class).setup();
        final AdvancedProtection screen = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list is read only after the progress view is GONE, meaning loading has
                // finished.
                return screen.findViewById(R.id.progressView).getVisibility() == View.GONE;
            }
        });
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.items_list);
        // Group 1 lists apps, and with a single app installed it has exactly one child.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        View row = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals("World News", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        ToggleButton app = (ToggleButton) row.findViewById(R.id.switch_button);
        app.setPressed(true);
        app.performClick();
        // The assertion follows pause and stop, so anything the screen saves on leaving the
        // foreground is included.
        controller.pause().stop();
        assertEquals(Arrays.asList("com.example.news"), api.getSslEnabledApps());

        // the HTTPS filtering switch, without a certificate, leads to its install
        ToggleButton filtering = (ToggleButton) list.getExpandableListAdapter().getGroupView(0, false, null, list)
                .findViewById(R.id.advanced_protection_switch);
        filtering.setPressed(true);
        filtering.performClick();
        assertTrue(api.sslInterceptEnabled());
        assertEquals(AdBlockInstallCertificate.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Group 2 is the row leading to the domain editor.
        list.performItemClick(list.getExpandableListAdapter().getGroupView(2, false, null, list), 2, 2);
        assertEquals(DomainsEditActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void domainExceptionsAreEditedOnePerLine() throws Exception {
        // Flag 1 puts bank.example.com into the editor and flag 0 keeps shop.example.com out of
        // it, as the next assertions check.
        OCEngine.setDomainSSLInfo("bank.example.com", 1);
        OCEngine.setDomainSSLInfo("shop.example.com", 0);
        DomainsEditActivity edit = Robolectric.buildActivity(DomainsEditActivity.class).setup().get();
        EditText domains = (EditText) edit.findViewById(R.id.domains);
        String shown = domains.getText().toString();
        assertTrue(shown.contains("bank.example.com\n"));
        assertFalse(shown.contains("shop.example.com"));
        // Swaps bank for shop and adds mail with surrounding spaces; saving must trim each line,
        // leaving bank at 0 and shop and mail at 1.
        domains.setText(shown.replace("bank.example.com\n", "shop.example.com\n mail.example.com "));
        edit.findViewById(R.id.ok_button).performClick();
        assertTrue(edit.isFinishing());
        // Collects the engine's flags by domain; a later duplicate entry would overwrite an
        // earlier one.
        Map<String, Integer> flags = new HashMap<String, Integer>();
        for (DomainSSLInfo info : api.getDomainSSLInfo()) {
            flags.put(info.domain, info.sslFlag);
        }
        assertEquals(Integer.valueOf(0), flags.get("bank.example.com"));
        assertEquals(Integer.valueOf(1), flags.get("shop.example.com"));
        assertEquals(Integer.valueOf(1), flags.get("mail.example.com"));
    }

    @Test
    public void adStatsListTheAdsBlockedPerApp() throws Exception {
        // Two blocks for com.example.news and one for com.example.game give two rows, news first
        // with a total of 2.
        OCEngine.notifydataBlocked(10101, "com.example.news", "ads.example.com", 0x20);
        OCEngine.notifydataBlocked(10101, "com.example.news", "track.example.net", 0x40000000);
        OCEngine.notifydataBlocked(10102, "com.example.game", "ads.example.com", 0x20);
        ActivityController<AppADStatsActivity> controller = Robolectric.buildActivity(AppADStatsActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.adListViewBlockedItems);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // One row per app, not one per blocked item.
        assertEquals(2, list.getAdapter().getCount());
        View news = list.getAdapter().getView(0, null, list);
        assertEquals("World News", ((TextView) news.findViewById(R.id.app_name)).getText().toString());
        assertEquals("2", ((TextView) news.findViewById(R.id.ad_blocked_total)).getText().toString());
        View game = list.getAdapter().getView(1, null, list);
        // The game was never installed, so its row falls back to the package name.
        assertEquals("com.example.game", ((TextView) game.findViewById(R.id.app_name)).getText().toString());
        // Pausing alone finishes this screen.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theWebViewShowsTheGivenPage() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "file:///android_asset/html/privacy.html").putExtra("title", "Privacy");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The page loads exactly the url extra given.
        assertEquals("file:///android_asset/html/privacy.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.activity_webview)).getLastLoadedUrl());
        // The shown title is the title extra with a prefix the screen adds.
        assertEquals("Seven AdClear Privacy", page.getSupportActionBar().getTitle());
        // clickMenuItem returns true only when the home item was handled.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));

        // Without a url extra the screen finishes itself once the main looper runs.
        WebViewActivity none = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(none.isFinishing());
    }
}
