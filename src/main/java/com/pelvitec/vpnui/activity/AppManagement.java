/*
 * Shows the apps known to the ad-blocking service in three lists, chosen with a spinner: apps
 * likely to show ads, apps unlikely to show ads, and bypassed apps. The LoadApps task fetches
 * every app and its block flags from ServiceAPIManager in the background into the shared apps
 * list. When it finishes, showLoadedApps attaches the adapter, and only then do spinner and search
 * changes rebuild or filter the list. Tapping an app opens AppDetails, and the returned copy
 * replaces the entry in apps. onPause restarts the VPN when block settings changed and the VPN is
 * enabled.
 */
package com.pelvitec.vpnui.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.util.AdNetworkAnalyzer;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.adapters.AdBlockAppsAdapter;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.dialogs.FullScreenDialog;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;
import com.pelvitec.vpnui.views.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class AppManagement extends SettingsBaseActivity implements
        AdapterView.OnItemSelectedListener, AdBlockAppsAdapter.OnAppClickedListener,
        FullScreenDialog.OnDialogFragmentClickListener,
        GeneralDialogFragment.OnDialogFragmentClickListener,
        SimpleDialogFragment.OnDialogFragmentClickListener {

    private ProgressBar loadingBar;

    /**
     * Every loaded app, filled by LoadApps on a background thread. UI code reads it only after the
     * task has finished. Its indexes travel to AppDetails as the "position" extra and come back in
     * onActivityResult to say which entry to replace.
     */
    public List<SSLApp> apps;

    private String screenName;

    private RecyclerView recyclerView;
    private AdBlockAppsAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private TextView explanationText;

    private Spinner filterSpinner;
    /**
     * Its status gates showListForType: until it reports FINISHED, spinner selections and empty
     * searches change nothing.
     */
    public LoadApps loadAppsTask;
    /**
     * Copied from the adapter's allAppsUpdated flag in onPause and used there to decide whether
     * the VPN needs a restart.
     */
    private boolean appsChanged;

    /**
     * Static, so its value outlives a single activity instance; onCreate resets it and onPause
     * reads it together with appsChanged.
     */
    public static boolean restartVPN;
    public static boolean isCertInstalled;

    /**
     * Spinner index of the list on screen (0 likely, 1 unlikely, 2 bypassed). onActivityResult
     * uses it to rebuild the same list; it stays at its default 0 until a selection is handled
     * after loading.
     */
    private int currentListType;

	/* Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        LOG.finetrace( "onCreate" );

        setContentView( R.layout.activity_app_management );

        this.getToolbar(getString(R.string.onboarding_protection_select_appbar), true);

        loadingBar = (ProgressBar) findViewById(com.pelvitec.util.R.id.progress_bar);
        screenName =  this.getClass().getSimpleName();

        // Reset here because a static flag would otherwise carry a pending restart over from an
        // earlier instance.
        restartVPN = false;
        appsChanged = false;

        filterSpinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this,
                R.array.adblocking_app_management, android.R.layout.simple_spinner_item);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        // The spinner can report its first selection while loading is still running;
        // showListForType ignores it, and showLoadedApps shows list 0 itself.
        filterSpinner.setOnItemSelectedListener(this);

        explanationText = (TextView) findViewById(R.id.toolbar_explanation);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // The list size changes when the filter or the search changes.
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(AppManagement.this);
        recyclerView.setLayoutManager(layoutManager);

        isCertInstalled = !Utils.isCertInstalled();

        // Started last so the views the task touches (loadingBar, recyclerView, filterSpinner) are
        // already bound.
        loadAppsTask = new LoadApps();
        loadAppsTask.execute();
    }


    @Override
    public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
        // The position is the list type, in the order of the adblocking_app_management array: 0
        // likely, 1 unlikely, 2 bypassed.
        showListForType(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}


    private void showListForType(int pos) {

        // Spinner selections are ignored until the apps have loaded. That includes the one fired
        // when the adapter is first set. Once loading finishes, showLoadedApps shows the
        // first list itself.
        if (loadAppsTask.getStatus() == AsyncTask.Status.FINISHED) {

            currentListType = pos;

            switch (pos) {
                case 0:
                    List<SSLApp> likelyAdApps = getLikelyAdApps();
                    updateList(likelyAdApps, pos);
                    AnalyticsLogger.logContentView(screenName, screenName, "Apps which likely show ads");
                    break;
                case 1:
                    List<SSLApp> unlikely = getUnlikelyAdApps();
                    updateList(unlikely, pos);
                    AnalyticsLogger.logContentView(screenName, screenName, "Utility apps / unlikely to show ads");
                    break;
                case 2:
                    List<SSLApp> forbiddenApps = getBypassedApps();
                    updateList(forbiddenApps, pos);
                    AnalyticsLogger.logContentView(screenName, screenName, "Bypassed apps");

                    // The bypass explanation dialog appears the first time list 2 is opened;
                    // showBypassAppsDialog then sets the preference that stops it.
                    if (!Z7Prefs.getBypassedAppsDialogShown(this)) showBypassAppsDialog();
                    break;
            }
            // Hidden first so that showTypeDescription shows it again only when that type's
            // description has not been closed.
            findViewById(R.id.explanation_layout).setVisibility(View.GONE);

            showTypeDescription(pos);
        }
    }


    /**
     * Each list type has its own preference flag, and closeDescription clears the flag of the type
     * on screen, so a closed description stays hidden.
     */
    private void showTypeDescription(int pos) {

        switch (pos) {
            case 0: {
                if (Z7Prefs.getShowAppManageLikelyDesc(this))
                    showExplanation(getString(R.string.app_management_likely_to_show_ads_description));
                break;
            }
            case 1: {
                if (Z7Prefs.getShowAppManageUnlikelyDesc(this))
                    showExplanation(getString(R.string.app_management_unlikely_to_show_ads_description));
                break;
            }
            case 2: {
                if (Z7Prefs.getShowAppManageBypassedDesc(this))
                    showExplanation(getString(R.string.app_management_bypassed_description));
                break;
            }
        }
    }


    /**
     * Shows the explanation layout with the given text.
     *
     * @param text the explanation text
     */
    private void showExplanation(String text) {

        if (explanationText != null) {
            findViewById(R.id.explanation_layout).setVisibility(View.VISIBLE);
            explanationText.setText(text);
        }
    }

    /**
     * Close description.
     *
     * @param v the clicked view
     */
    public void closeDescription(View v) {
        // The spinner position, not the view, decides which flag is cleared. For example, closing
        // while list 1 is shown stops only the unlikely-apps description.
        findViewById(R.id.explanation_layout).setVisibility(View.GONE);

        switch (filterSpinner.getSelectedItemPosition()) {
            case 0: {
                Z7Prefs.setShowAppManageLikelyDesc(this, false);
                break;
            }
            case 1: {
                Z7Prefs.setShowAppManageUnlikelyDesc(this,false);
                break;
            }
            case 2: {
                Z7Prefs.setShowAppManageBypassedDesc(this,false);
                break;
            }

        }
    }

    /**
     * After showLoadedApps has created and attached the adapter, later calls reuse it and swap in
     * the new list and type through changeDataset.
     */
    public void updateList(List<SSLApp> list, int pos) {

        if (adapter == null) {
            adapter = new AdBlockAppsAdapter(list, this, pos, this);
        } else {
            adapter.changeDataset(list, pos);
        }
    }


    // This method creates an option menu for the Action Bar.
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        // The search field filters on every keystroke as well as on submit, and both go through
        // handleSearchQuery.
        getMenuInflater().inflate(R.menu.menu_app_management, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                handleSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                handleSearchQuery(newText);
                return true;
            }
        });

        MenuItem help = menu.findItem(R.id.action_help);
        help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showHelpPage();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void handleSearchQuery(String query) {

        // Clearing the search rebuilds the current list unfiltered through showListForType. That
        // also logs the view again and redisplays the description if it is still enabled.
        if (query.isEmpty()) {
            showListForType(filterSpinner.getSelectedItemPosition());
        } else {
            searchTextChange(query);
        }
    }


    // Shows the help page for the selected list type.
    private void showHelpPage() {

        // Each list type has its own help page, loaded from a bundled HTML asset with an empty
        // title.
        switch (filterSpinner.getSelectedItemPosition()) {
            case 0: {
                String url = "file:///android_asset/html/app_management_ads_likely_about.html";
                showWebview("", url);
                break;
            }
            case 1: {
                String url = "file:///android_asset/html/app_management_ads_unlikely_about.html";
                showWebview("", url);
                break;
            }
            case 2: {
                String url = "file:///android_asset/html/app_management_bypassed_about.html";
                showWebview("", url);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.finetrace( "onResume" );
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.finetrace( "onPause" );

        // Before loading finishes there is no adapter, so appsChanged keeps its false value from
        // onCreate.
        if (adapter != null) {
            appsChanged = (adapter.allAppsUpdated);
        }

        // Both conditions need the VPN to be on; a change made while it is off causes no restart.
        if ( (restartVPN || appsChanged) && Utils.isVPNEnabled() ) {
            vpnHelper.restart();
            LOG.debug("restarting VPN due to block status change");
            AnalyticsLogger.logContentView(this.mClassname, this.mClassname, "VPN restart for block status change");
        }
    }


    public void searchTextChange(String filter) {

        // The filter runs over the adapter's current dataset, so a search narrows whichever list
        // type is shown. Input typed before loading finishes is ignored.
        if (adapter != null) {
            adapter.getFilter().filter(filter);
        }
    }

    // Shows the loaded apps once the background task is done.
    private void showLoadedApps() {

        // Runs on the UI thread from onPostExecute, so apps is fully built here and the adapter
        // starts with list 0.
        List<SSLApp> likelyApps = getLikelyAdApps();

        adapter = new AdBlockAppsAdapter(likelyApps, this,0,this);
        AnalyticsLogger.logContentView(screenName, screenName, "Downloaded Apps");

        recyclerView.setAdapter(adapter);

        // If the spinner is already at 0, no new selection callback runs, so the description for
        // list 0 is shown directly on the next line.
        filterSpinner.setSelection(0);
        showTypeDescription(filterSpinner.getSelectedItemPosition());

        loadingBar.setVisibility(View.GONE);

        // The first-time explanation dialog appears only for users who skipped the tutorial and
        // have not seen it yet.
        if (!Z7Prefs.getManageAppsDialogShown(this) && Z7Prefs.getSkippedTutorial(this))
            showAppExplanationDialog();
    }

    // Apps without ad networks that are not preferred for blocking.
    private List<SSLApp> getUnlikelyAdApps() {

        // The exact complement of getLikelyAdApps. For example, an app with no ad networks that
        // the service marks block-preferred goes to list 0, not here.
        List<SSLApp> unlikelyApps = new ArrayList<>();
        if (apps != null) {
            for (SSLApp app : apps) {
                LOG.finetrace(app.toString());
                LOG.finetrace(app.getPackageName() + ": (!app.isHasAdNetworks() && !app.getisBlockPreferred()) = "
                        + (!app.isHasAdNetworks() && !app.getisBlockPreferred()));
                if (!app.isHasAdNetworks() && !app.getisBlockPreferred())
                    unlikelyApps.add(app);
            }
        }
        return unlikelyApps;
    }

    private List<SSLApp> getLikelyAdApps() {

        // Apps with ad networks or marked block-preferred. Together with getUnlikelyAdApps, every
        // loaded app lands in exactly one of lists 0 and 1.
        List<SSLApp> likelyApps = new ArrayList<>();
        if (apps != null) {
            for (SSLApp app : apps) {
                LOG.finetrace(app.toString());
                LOG.finetrace(app.getPackageName() + ": (app.isHasAdNetworks() || app.getisBlockPreferred()) = "
                        + (app.isHasAdNetworks() || app.getisBlockPreferred()));
                if (app.isHasAdNetworks() || app.getisBlockPreferred())
                    likelyApps.add(app);
            }
        }
        return likelyApps;
    }

    /**
     * Independent of lists 0 and 1, so a bypassed app also appears in one of them.
     */
    private List<SSLApp> getBypassedApps() {

        List<SSLApp> bypassedApps = new ArrayList<>();
        if (apps != null) {
            for (SSLApp app : apps) {
                LOG.finetrace(app.toString());
                LOG.finetrace(app.getPackageName() + ": app.getIsBlockForbidden() = "
                        + app.getIsBlockForbidden());
                if (app.getIsBlockForbidden())
                    bypassedApps.add(app);
            }
        }
        return bypassedApps;
    }


    // Manage Apps explanation dialog
    public void showAppExplanationDialog() {

        // Empty title, with "got it" as the positive button and "learn more" as the negative one;
        // onNegBtnClicked turns "learn more" into a full-screen dialog.
        GeneralDialogFragment appExplanationDialog = GeneralDialogFragment.newInstance("",
                this.getString(R.string.select_individual_apps_explain_dialog),
                this.getString(R.string.got_it_button), this.getString(R.string.learn_more));

        // The preference is set only when the dialog is actually shown, so a dialog skipped
        // because the activity is finishing is offered again next time.
        if (!isFinishing()) {
            appExplanationDialog.showAllowingStateLoss(getFragmentManager(), "explanationAppsDialog");
            Z7Prefs.setManageAppsDialogShown(this, true);
        }
    }


    public void showBypassAppsDialog() {

        SimpleDialogFragment downloadedAppsDialog = SimpleDialogFragment.newInstance(
                this.getString(R.string.select_individual_apps_bypass_dialog),
                this.getString(R.string.got_it_button));

        if (!isFinishing()) {
            downloadedAppsDialog.showAllowingStateLoss(getFragmentManager(), "bypassAppsDialog");
            Z7Prefs.setBypassedAppsDialogShown(this, true);
        }
    }

    /**
     * Same message as showBypassAppsDialog but under its own tag, and callable as a view click
     * handler through its View parameter.
     */
    public void showBypassAppExplanationDialog(View v) {

        SimpleDialogFragment downloadedAppsDialog = SimpleDialogFragment.newInstance(
                this.getString(R.string.select_individual_apps_bypass_dialog),
                this.getString(R.string.got_it_button));

        if (!isFinishing()) {
            downloadedAppsDialog.showAllowingStateLoss(getFragmentManager(), "bypassAppExplanationDialog");
            Z7Prefs.setBypassedAppsDialogShown(this, true);
        }
    }


    @Override
    public void onPosBtnClicked(GeneralDialogFragment dialog) {

        // Dialogs are told apart by the tag they were shown with; "got it" simply dismisses the
        // explanation dialog.
        switch (dialog.getTag()) {
            case "explanationAppsDialog":
                dialog.dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onNegBtnClicked(GeneralDialogFragment dialog) {

        switch (dialog.getTag()) {
            case "explanationAppsDialog":
                FullScreenDialog learnMoreDialog = FullScreenDialog.newInstance(this.getString(R.string.select_individual_apps_explain_dialog),
                        this.getString(R.string.select_individual_apps_learn_more_dialog));
                learnMoreDialog.showFullScreenAllowingStateLoss(getFragmentManager(), "explanationAppsFullscreenDialog");
                break;
        }

    }

    // Manage Close Button from the FullScreen dialog page
    @Override
    public void onCloseClick(FullScreenDialog fullScreenDialog) {

        fullScreenDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onConfirmClick(SimpleDialogFragment simpleDialog) {

        // Only dialogs with these two tags are dismissed here; other tags fall through without
        // action.
        switch (simpleDialog.getTag()) {
            case "bypassAppsDialog":
            case "downloadedAppsDialog":
                simpleDialog.dismissAllowingStateLoss();
                break;
        }
    }

    // Opens the details screen of the clicked app.
    @Override
    public void onAppClicked(SSLApp sslApp, int position) {
        LOG.finetrace("onAppClicked");
        LOG.finetrace("" + recyclerView.getLayoutManager().getChildCount());
        // Request code 1 marks AppDetails results in onActivityResult. The extras carry the app,
        // its row in the shown list, and its index in apps, and the same keys are read back from
        // the result.
        Intent launchAppDetailView = new Intent(this, AppDetails.class);
        launchAppDetailView.putExtra("app", sslApp);
        launchAppDetailView.putExtra("adapter_position", position);
        launchAppDetailView.putExtra("position", apps.indexOf(sslApp));
        startActivityForResult(launchAppDetailView, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.finetrace("onActivityResult");

        // AppDetails returns a result
        if (requestCode == 1) {

            switch (resultCode) {

                case RESULT_OK: {

                    LOG.finetrace("Result ok");
                    boolean stateChanged = data.getBooleanExtra("block_state_change", false);
                    LOG.finetrace("stateChanged: " + data.getBooleanExtra("block_state_change", false));

                    // Without a reported block state change the list is left as it is.
                    if (!stateChanged)
                        break;

                    if (!data.hasExtra("position") || !data.hasExtra("adapter_position"))
                        break;

                    int position = data.getIntExtra("position", -1);
                    int adapterPosition = data.getIntExtra("adapter_position", -1);

                    // Both indexes default to -1 when missing or unset, and any negative value
                    // skips the update.
                    if (position <= -1 || adapterPosition <= -1) {
                        LOG.finetrace("position is -1");
                        break;
                    }

                    SSLApp sslApp = null;

                    if (data.hasExtra("app"))
                        sslApp = data.getParcelableExtra("app");

                    if (sslApp != null) {
                        LOG.finetrace("Updating item at position: " + position + " using sslApp: " + sslApp);
                        // The returned app replaces the entry at its original index. The current
                        // list is then rebuilt from apps, so an app whose flags changed moves to
                        // the right list. For example, an app made bypassed in AppDetails now
                        // shows in list 2.
                        apps.set(position, sslApp);
                        switch (currentListType) {
                            case 0:
                                updateList(getLikelyAdApps(), currentListType);
                                break;
                            case 1:
                                updateList(getUnlikelyAdApps(), currentListType);
                                break;
                            case 2:
                                updateList(getBypassedApps(), currentListType);
                                break;
                            default:
                                LOG.error("Unknown list type: " + currentListType);
                        }
                    } else {
                        LOG.finetrace("sslApp == null");
                    }
                    break;
                }

                case RESULT_CANCELED: {
                    LOG.finetrace("Result cancelled");
                    break;
                }

                default: {
                    LOG.error("Unhandled result code: " + resultCode);
                }
            }
        }
    }

    /**
     * Loads the SSL apps from the service in the background and shows
     * them when done.
     */
    public class LoadApps extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            LOG.debug("LoadAppsTask onPreExecute.");
            super.onPreExecute();
            // Stays visible until showLoadedApps hides it after loading.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            LOG.debug("LoadAppsTask doInBackground.");
            // Replaced with a new empty list before fetching; UI code does not read it until the
            // task is FINISHED.
            apps = new ArrayList<SSLApp>();

            PackageManager pm = getPackageManager();

            // get list of cached ssl apps, retrying until the service answers
            boolean wait = true;
            // On any exception from the service calls, the fetch runs again after a 500 ms sleep.
            // The loop has no retry limit, so the task keeps running until the service answers.
            while (wait) {

                LOG.debug("LoadAppsTask doInBackground getting.");

                try {

                    List<SSLAppInfo> sslAppInfos = ServiceAPIManager.getInstance().getAllSslApps();

                    List<String> adBlockedApps = ServiceAPIManager.getInstance().getAdBlockedApps();
                    List<String> forbiddenApps = ServiceAPIManager.getInstance().getAdBlockForbiddenApps();
                    List<String> likelyApps = ServiceAPIManager.getInstance().getAdBlockPreferredApps();

                    for (SSLAppInfo sslAppInfo : sslAppInfos) {
                        ApplicationInfo appInfo;
                        boolean isSystemApp = false;
                        boolean hasAdNetworks = false;


                        try {
                            // Packages the PackageManager does not know are left out of apps.
                            appInfo = pm.getApplicationInfo(sslAppInfo.appName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            LOG.error(e);
                            continue;
                        }

                        // A package with FLAG_SYSTEM counts as a system app unless it is an
                        // updated system app that still has a launch intent. A preinstalled
                        // browser that got updates stays a user app; an updated background service
                        // with no launcher entry counts as system.
                        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                                if (pm.getLaunchIntentForPackage(sslAppInfo.appName) == null) {
                                    isSystemApp = true;
                                    LOG.finetrace("app has no launch intent: " + sslAppInfo.appName);
                                } else {
                                    LOG.finetrace("app is updated system: " + sslAppInfo.appName);
                                }
                            } else {
                                isSystemApp = true;
                                LOG.finetrace("app is system: " + sslAppInfo.appName);
                            }
                        }

                        // A forbidden app is never marked blocked, even when the service also
                        // lists it as ad-blocked; block-preferred is worked out on its own.
                        boolean blockForbidden = forbiddenApps.contains(sslAppInfo.appName);
                        boolean blocked = !blockForbidden && adBlockedApps.contains(sslAppInfo.appName);
                        boolean blockPreferred = likelyApps.contains(sslAppInfo.appName);

                        try {
                            List<AdNetworkAnalyzer.AdNetwork> an = ServiceAPIManager.getInstance().getAdNetworks(sslAppInfo.appName);
                            // A null or empty ad-network list, or a failed lookup, leaves
                            // hasAdNetworks false, which puts the app in list 1 unless it is
                            // block-preferred.
                            hasAdNetworks = (an != null && an.size() > 0);
                        } catch (Exception e) {
                            LOG.error( "Could not get ad networks", e);
                        }

                        boolean isHTTPSFilteringRequired = Utils.isHTTPSFilteringRequired(sslAppInfo.appName);

                        // add entry
                        SSLApp app = new SSLApp(sslAppInfo.appName, sslAppInfo.appLabel, isSystemApp, blocked, blockForbidden, blockPreferred, hasAdNetworks, isHTTPSFilteringRequired);

                        apps.add(app);
                    }

                    wait = false;
                } catch (Exception e) {
                    LOG.error("Exception found, waiting...", e);

                    try {
                        Thread.sleep(500);
                    } catch (Exception e1) {
                        LOG.error(e);
                    }
                }
            }

            LOG.debug("LoadAppsTask doInBackground return.");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            LOG.debug("LoadAppsTask onPostExecute.");
            super.onPostExecute(result);

            // A finishing activity is not updated, so its adapter is never created or shown.
            if (!isFinishing()) {
                showLoadedApps();
            }
        }
    }
}
