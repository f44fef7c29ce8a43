/*
 * Drives the settings screen under Robolectric, either built plain to show its header list or with
 * EXTRA_SHOW_FRAGMENT and EXTRA_NO_HEADERS to open one preference fragment directly. The helpers
 * open a header by clicking its row, find the PreferenceFragment then attached, click a preference
 * by locating its row in that fragment's list, and read the class of the next activity started.
 * The first test walks the headers, pressing back between them. The second checks that a click on
 * a preference inverts a value read back from the inherited api.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.EngineHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SettingsActivityTest extends EngineHost {

    /**
     * Builds the activity through create, start and resume with only the named fragment shown, so
     * no header row has to be clicked first.
     */
    private SettingsActivity open(String fragment) {
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment)
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Returns the first PreferenceFragment the fragment manager holds, or null when none is
     * attached yet; callers dereference the result, so the transaction must already be committed.
     */
    private static PreferenceFragment fragment(SettingsActivity activity) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        return null;
    }

    private static void click(PreferenceFragment fragment, String key) {
        // Runs pending main-thread work first, so the fragment's view and its list adapter exist
        // before they are read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Identity comparison: a row matches only when its adapter item is the very Preference
            // object that findPreference returns for the key.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A key missing from the list fails the test instead of silently clicking nothing.
        throw new AssertionError(key + " not listed");
    }

    private static PreferenceFragment openHeader(SettingsActivity settings, int position) {
        ListView headers = settings.getListView();
        // The click queues the fragment transaction, and idling the looper commits it before
        // fragment() searches for it.
        headers.performItemClick(headers.getAdapter().getView(position, null, headers), position, position);
        ShadowLooper.idleMainLooper();
        return fragment(settings);
    }

    private static String started(SettingsActivity activity) {
        // Consumes the next recorded start, so successive calls see successive starts; it throws
        // when nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsShowTheirHeadersAndEachFragment() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Five headers, positions 0 to 4: headers 1 and 4 launch other screens instead of showing
        // a fragment.
        assertEquals(5, settings.getListAdapter().getCount());
        Toolbar toolbar = (Toolbar) settings.findViewById(R.id.toolbar);

        PreferenceFragment adBlocking = openHeader(settings, 0);
        assertTrue(adBlocking instanceof SettingsActivity.AdBlockingPrefsFragment);
        assertEquals(app.getString(R.string.pref_header_adblocking), toolbar.getTitle());
        click(adBlocking, "pref_apps_blocking");
        assertEquals(AppManagement.class.getName(), started(settings));
        click(adBlocking, "pref_https_filtering");
        assertEquals(HTTPSFiltering.class.getName(), started(settings));
        click(adBlocking, "white_list_filter");
        assertEquals(AdBlockAdditionalWhiteList.class.getName(), started(settings));

        // Back returns to the header list, so each openHeader clicks a visible header row.
        settings.onBackPressed();
        assertTrue(openHeader(settings, 2) instanceof SettingsActivity.NotificationPrefsFragment);
        assertEquals(app.getString(R.string.pref_header_notifications), toolbar.getTitle());
        settings.onBackPressed();
        assertTrue(openHeader(settings, 3) instanceof SettingsActivity.AdvancedPrefsFragment);
        assertEquals(app.getString(R.string.pref_header_advanced), toolbar.getTitle());

        settings.onBackPressed();
        openHeader(settings, 1);
        // Header 1 finishes the activity and its start is recorded on the application, not the
        // activity, so the application's shadow is read.
        assertTrue(settings.isFinishing());
        assertEquals(EasyListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A fresh activity is needed because the previous one is finishing.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        openHeader(settings, 4);
        assertTrue(settings.isFinishing());
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(FAQItem.class.getName(), faq.getComponent().getClassName());
        assertEquals(R.layout.faq_add_widget, faq.getIntExtra("RESOURCE_ID", 0));
    }

    @Test
    public void turningPrivacyProtectionOnOrOffReachesTheEngine() throws Exception {
        // The value before the click; whichever way it starts, the click must invert it.
        boolean enabled = api.isNewSafeBrowserEnable();
        SettingsActivity advanced = open(SettingsActivity.AdvancedPrefsFragment.class.getName());
        click(fragment(advanced), "vpn_privacy_protection_enabled");
        assertEquals(!enabled, api.isNewSafeBrowserEnable());
    }

}
