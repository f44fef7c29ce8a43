/*
 * Robolectric tests that drive the app-management screen on top of an engine host, which starts
 * the engine with three installed apps. The tests pick a list type in the spinner, search within
 * it, flip the per-app and block-all switches, open an app's details and feed a result back.
 * AppDetails and two card views are also checked on their own. The helpers share the activity and
 * its RecyclerView, which start() sets, so every test calls start() before any other helper. Row 0
 * of the list is a header holding the block-all switch, and app rows begin at position 1.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.receivers.Z7BroadcastReceiver;
import com.pelvitec.vpnui.adapters.AdBlockAppsAdapter;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.views.cards.AdStatsCard;
import com.pelvitec.vpnui.views.cards.ExpandPreferenceButtonCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class AppManagementTest extends EngineHost {
    /**
     * Set by start(); null before it runs.
     */
    private AppManagement activity;
    private RecyclerView list;

    /**
     * The apps on the device: the engine suggests blocking Chrome's ads, Notes shows none, and
     * PayPal is one whose ads it may not block.
     */
    @Override
    protected void beforeEngine() {
        // Installed before the engine starts, so the engine's first start already sees these
        // packages.
        AppHost.install("com.android.chrome", "Web");
        AppHost.install("com.example.notes", "Notes");
        AppHost.install("com.paypal.android.p2pmobile", "PayPal");
    }

    /**
     * Idles the main looper so posted adapter updates are applied, then measures and lays the list
     * out in a tall 1000x4000 box so that every row gets a bound view holder.
     */
    private void layOut() {
        ShadowLooper.idleMainLooper();
        // Each measure spec of 0 is an unspecified size, so the list measures to its content; the
        // layout call then fixes the real bounds.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
    }

    /**
     * Returns the app names from the laid-out rows, skipping the header at position 0; with only
     * the header present the result is empty.
     */
    private List<String> shown() {
        layOut();
        List<String> names = new ArrayList<String>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(i), R.id.app_name));
        }
        return names;
    }

    /**
     * Needs layOut() first: findViewHolderForAdapterPosition returns null for a row that was never
     * laid out, and the call on it would then throw.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * In these tests index 0 lists Web, index 1 lists Notes and PayPal, and index 2 lists only
     * PayPal, whose switch is disabled.
     */
    private void choose(int listType) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(listType);
        ShadowLooper.idleMainLooper();
    }

    private void search(String query) {
        // Passing false to setQuery only changes the query text without submitting it; the
        // filtering that follows runs asynchronously, so callers wait with expect().
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    /** Waits until the list shows these apps (a search filters on a thread of its own). */
    private void expect(String... names) throws Exception {
        // The names are compared as sets, so row order does not matter and repeated names collapse
        // into one.
        final HashSet<String> expected = new HashSet<String>(Arrays.asList(names));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new HashSet<String>(shown()).equals(expected);
            }
        });
    }

    /**
     * Order matters: the engine must finish its first start before the activity is built, so the
     * activity reads the already blocked suggestion. The adapter is then attached asynchronously,
     * so the test waits for it before any row is read.
     */
    private void start() throws Exception {
        // the engine's first start, which blocks the suggested apps, is done
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return engine.get().isOCEngineStarted();
            }
        });
        activity = Robolectric.buildActivity(AppManagement.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycleView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
    }

    @Test
    public void appsAreListedByTypeAndSearchedWithinTheChosenType() throws Exception {
        start();
        expect("Web");
        choose(1);
        expect("Notes", "PayPal");
        choose(2);
        expect("PayPal");
        // At type 2 the only row is PayPal, at position 1, and its switch cannot be used.
        assertFalse(row(1).findViewById(R.id.switch_button).isEnabled());

        // The query applies within the chosen type: "n" matches nothing among PayPal, and "pay"
        // brings it back.
        search("n");
        expect();
        search("pay");
        expect("PayPal");
        // After switching back to type 1, "o" leaves Notes and drops PayPal.
        choose(1);
        search("o");
        expect("Notes");
    }

    @Test
    public void appsAreBlockedOneByOneOrAllAndOpenTheirDetails() throws Exception {
        start();
        choose(1);
        layOut();
        // The order of Notes and PayPal within type 1 is not fixed, so the row is picked by its
        // name.
        View notes = text(row(1), R.id.app_name).equals("Notes") ? row(1) : row(2);
        // the suggested Chrome is blocked since the engine's first start
        notes.findViewById(R.id.switch_button).performClick();
        // Each click toggles a single app; the engine's list keeps Chrome first, followed by the
        // newly blocked Notes.
        assertEquals(Arrays.asList("com.android.chrome", "com.example.notes"), api.getAdBlockedApps());
        notes.findViewById(R.id.switch_button).performClick();
        assertEquals(Arrays.asList("com.android.chrome"), api.getAdBlockedApps());

        choose(0);
        layOut();
        // Block-all starts on because Chrome is blocked, so this first click unblocks everything.
        row(0).findViewById(R.id.switch_block_all).performClick();
        assertEquals(Arrays.asList(), api.getAdBlockedApps());
        layOut();
        row(0).findViewById(R.id.switch_block_all).performClick();
        // Turning block-all on asks for confirmation first; the looper is idled after OK so the
        // posted blocking runs. Only Chrome, the app this type lists, becomes blocked again.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("com.android.chrome"), api.getAdBlockedApps());

        layOut();
        // Row 1 is Chrome; tapping it starts AppDetails for a result, with the app parcelled as
        // "app" and position 2.
        row(1).performClick();
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("com.android.chrome", ((SSLApp) details.getParcelableExtra("app")).getPackageName());
        assertEquals(2, details.getIntExtra("position", -1));

        // Back from the details with a change, the list keeps its type (and its header).
        SSLApp web = details.getParcelableExtra("app");
        web.setIsBlocked(true);
        // Plays AppDetails returning a change of block state for the row at adapter position 1.
        shadowOf(activity).receiveResult(details, AppManagement.RESULT_OK, new Intent().putExtra("block_state_change", true)
                .putExtra("app", web).putExtra("position", 2).putExtra("adapter_position", 1));
        layOut();
        // The header stays visible and Chrome's switch reads as checked, so the list was rebound
        // in its original type.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.app_management_header_inner_view).getVisibility());
        assertTrue(((SwitchCompat) row(1).findViewById(R.id.switch_button)).isChecked());
    }

    @Test
    public void blockAllLeftAtTheListOfAppsItMayNotBlockBlocksNothing() throws Exception {
        // a store app whose ads may not be blocked, and which has an ad network, is installed
        AppHost.install("com.android.vending", "Store");
        // Gives the store package an activity named like an ad SDK's, so that it counts as having
        // an ad network.
        PackageInfo store = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.android.vending");
        ActivityInfo ad = new ActivityInfo();
        ad.name = "com.google.android.gms.ads.AdActivity";
        ad.applicationInfo = store.applicationInfo;
        store.activities = new ActivityInfo[] { ad };
        // Announces the install to the engine's receiver, as Android would, before start() builds
        // the screen.
        new Z7BroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.vending")));
        start();
        layOut();
        // on, as the suggested Chrome is blocked: turned off, then on
        row(0).findViewById(R.id.switch_block_all).performClick();
        assertEquals(Arrays.asList(), api.getAdBlockedApps());
        layOut();
        SwitchCompat blockAll = (SwitchCompat) row(0).findViewById(R.id.switch_block_all);
        blockAll.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().onBackPressed(); // not OK at the list of apps it won't block
        ShadowLooper.idleMainLooper();
        // Backing out of the second dialog cancels the whole action: the switch stays off, nothing
        // is blocked and the adapter's allAppsUpdated flag stays false.
        assertFalse(blockAll.isChecked());
        assertEquals(Arrays.asList(), api.getAdBlockedApps());
        assertFalse(((AdBlockAppsAdapter) list.getAdapter()).allAppsUpdated);
    }

    @Test
    public void detailsShowTheAppsStatsAndBlockSwitch() throws Exception {
        // Records two blocks for Chrome under uid 10101, which the statistics card then counts as
        // 2.
        OCEngine.notifydataBlocked(10101, "com.android.chrome", "ads.example.com", 0x20);
        OCEngine.notifydataBlocked(10101, "com.android.chrome", "track.example.net", 0x40000000);
        // AppDetails is started directly with the same extras that AppManagement sends.
        Intent intent = new Intent(app, AppDetails.class)
                .putExtra("app", new SSLApp("com.android.chrome", "Web", false, false, false, false, true, false))
                .putExtra("position", 2).putExtra("adapter_position", 1);
        AppDetails details = Robolectric.buildActivity(AppDetails.class, intent).setup().get();

        View header = details.findViewById(R.id.app_header_card);
        assertEquals("Web", text(header, R.id.app_name));
        View stats = details.findViewById(R.id.statistics_card);
        assertEquals("2", text(stats, R.id.ad_blocked_total));
        assertEquals("Blocked today", text(stats, R.id.blocked_description));
        assertTrue(text(details.findViewById(R.id.additional_info_card), R.id.preference_text).contains("com.android.chrome"));

        SwitchCompat block = (SwitchCompat) details.findViewById(R.id.adblocking_card).findViewById(R.id.enable_switch);
        assertFalse(block.isChecked());
        View https = details.findViewById(R.id.ssl_intercept_card);
        // The HTTPS card stays hidden until the app is blocked.
        assertEquals(View.GONE, https.getVisibility());
        block.performClick();
        assertEquals(Arrays.asList("com.android.chrome"), api.getAdBlockedApps());
        // blocked, Chrome's ads need HTTPS filtering and its certificate
        assertEquals(View.VISIBLE, https.getVisibility());
        https.findViewById(R.id.preference_button).performClick();
        assertEquals(ManageCertificate.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Leaving the screen returns a result that flags the change of block state and echoes
        // position 2.
        details.onBackPressed();
        Intent result = shadowOf(details).getResultIntent();
        assertTrue(result.getBooleanExtra("block_state_change", false));
        assertEquals(2, result.getIntExtra("position", -1));

        // the details of an app removed meanwhile close at once
        intent.putExtra("app", new SSLApp("com.example.removed", "Removed", false, false, false, false, true, false));
        assertTrue(Robolectric.buildActivity(AppDetails.class, intent).create().get().isFinishing());
    }

    /**
     * Values are set on the cards before CardViewNative builds their views, so setCard must apply
     * those stored values.
     */
    @Test
    public void cardsShowWhatWasSetBeforeTheirViewsWereMade() throws Exception {
        AdStatsCard stats = new AdStatsCard(app);
        stats.setAdCounter("7", 1);
        ExpandPreferenceButtonCard clear = new ExpandPreferenceButtonCard(app, "Cache", null, false);
        clear.setButtonText("clear");
        CardViewNative statsView = new CardViewNative(app);
        statsView.setCard(stats);
        CardViewNative clearView = new CardViewNative(app);
        clearView.setCard(clear);
        assertEquals("7", text(statsView, R.id.ad_blocked_total));
        assertEquals("Blocked total", text(statsView, R.id.blocked_description));
        // The button shows the text "clear" in upper case.
        assertEquals("CLEAR", text(clearView, R.id.clear_cache_button));
    }
}
