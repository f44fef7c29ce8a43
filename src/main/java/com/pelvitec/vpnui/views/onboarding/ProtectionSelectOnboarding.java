/*
 * Builds its card list in a background LoadAppsTask started from onCreateView. The task clears
 * Onboarding's shared static lists on the UI thread and refills them in parallel order: mApps
 * holds the cards, mAppCardToggleStates what each switch shows, and mEnableStates whether the app
 * is not forbidden. Later changes, such as block-all, update those states and go through
 * updateAdapter. updateAdapter copies the states back onto the cards and refreshes the list. Both
 * dialogs are shown under fixed public tags so other classes can identify them.
 */
package com.pelvitec.vpnui.views.onboarding;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.activity.Onboarding;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.views.cards.AppSwitchCard;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Slide listing the installed apps, one AppSwitchCard each, whose switch blocks or bypasses the
 * app's ads (handled by Onboarding). The cards and their states live in Onboarding's static lists,
 * indexed by card.getIndex(). A switch in the bar offers to block every app at once.
 */
public class ProtectionSelectOnboarding extends BaseOnboarding {

    public static final String NOTIFY_PROTECTION_DIALOG_TAG = "notifyUserProtectionDialog";
    public static final String ENABLE_ALL_DIALOG_TAG = "enableAllDialog";

    private LoadAppsTask loadTask;
    private CardArrayAdapter adapter;
    private SwitchCompat enableAllSwitch;
    /**
     * A boxed Boolean that is set from outside through setDialogHandled and reset to false
     * whenever the page is hidden.
     */
    private Boolean dialogHandled = false;

    /**
     * Kept in a field so cancelEnableALl can detach and reattach this same listener instance.
     */
    private final CompoundButton.OnCheckedChangeListener enableAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only turning it on asks; Onboarding answers with enableAll or cancelEnableALl.
            if (isChecked && !getActivity().isFinishing()) {
                // The dialog is shown only on a live activity; its answer comes back through the
                // host, not through this listener.
                GeneralDialogFragment.newInstance(null, getString(R.string.onboarding_enable_all_dialog_content),
                        getString(R.string.dialog_yes_enable), getString(R.string.btn_cancel))
                        .showAllowingStateLoss(getActivity().getFragmentManager(), ENABLE_ALL_DIALOG_TAG);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_protection_select, container, false);
        layoutContainer = (RelativeLayout) view.findViewById(R.id.main_layout);
        AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
        // The app bar gets the slide's default colour, white from the base class, so it matches
        // the page.
        appbar.setBackgroundColor(getDefaultBackgroundColor());

        enableAllSwitch = (SwitchCompat) view.findViewById(R.id.enable_all_switch);
        enableAllSwitch.setOnCheckedChangeListener(enableAllListener);

        loadTask = new LoadAppsTask(view);
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The info dialog is shown every time this page becomes visible.
        if (isVisibleToUser) {
            GeneralDialogFragment dialog = GeneralDialogFragment.newInstance(null, getString(R.string.onboarding_protection_dialog_content), getString(R.string.got_it_button), "LEARN MORE");
            if (!getActivity().isFinishing()) {
                dialog.showAllowingStateLoss(getActivity().getFragmentManager(), NOTIFY_PROTECTION_DIALOG_TAG);
            }
        } else {
            // Leaving the page clears the handled flag, so the next visit starts as unhandled.
            dialogHandled = false;
        }
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // This only logs the flag; the base policy always allows moving on.
        LOG.finetrace("Illegal request: dialogHandled: " + dialogHandled);
    }

    /**
     * Called from outside this fragment once the user has dealt with the info dialog.
     */
    public void setDialogHandled(Boolean b) {
        dialogHandled = b;
    }

    /**
     * Shows the recorded block states on the cards again.
     */
    public void updateAdapter() {
        // Relies on mApps and mAppCardToggleStates having the same length and order, as loadApps
        // builds them; index i is the same app in both lists.
        for (int i = 0; i < Onboarding.mApps.size(); i++) {
            AppSwitchCard card = (AppSwitchCard) Onboarding.mApps.get(i);
            boolean blocked = Onboarding.mAppCardToggleStates.get(i);
            card.setBlocked(blocked);
            // The switch shows blocked or preferred, so a preferred app turned off stops being
            // shown as preferred.
            card.preferred = card.preferred && blocked;
            card.blockStatus = getBlockStatus(card.getForbidden(), blocked);
        }
        // adapter stays null until the load task has finished; until then only the cards are
        // updated, and the adapter built later shows them.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Blocks the ads of every app that may be blocked, also those shown on only because they
     * are likely to show ads.
     */
    public void enableAll() {
        // The analytics event is logged before any app is blocked, whether or not the engine calls
        // succeed.
        AnalyticsLogger.logUserBlockAllApps(true);
        for (int i = 0; i < Onboarding.mApps.size(); i++) {
            AppSwitchCard card = (AppSwitchCard) Onboarding.mApps.get(i);
            // Forbidden apps are skipped, and their recorded state stays false.
            if (!card.getForbidden()) {
                try {
                    ServiceAPIManager.getInstance().setAppAdBlocked(card.packageName, true);
                    // The state is set only after the engine call succeeds, so an app whose call
                    // fails keeps its old switch state.
                    Onboarding.mAppCardToggleStates.set(i, true);
                } catch (Exception e) {
                    LOG.error("Could not block " + card.packageName, e);
                }
            }
        }
        // One refresh after the loop shows all the new states at once.
        updateAdapter();
    }

    /**
     * Turns the block-all switch back off without asking again.
     */
    public void cancelEnableALl() {
        if (enableAllSwitch != null) {
            // Detaching the listener around setChecked keeps this change from reaching
            // enableAllListener; the same instance is then reattached for later user changes.
            enableAllSwitch.setOnCheckedChangeListener(null);
            enableAllSwitch.setChecked(false);
            enableAllSwitch.setOnCheckedChangeListener(enableAllListener);
        }
    }

    /**
     * Example: forbidden true gives the bypassed label whatever blocked is; forbidden false with
     * blocked true gives the blocking label; both false give an empty string.
     */
    private String getBlockStatus(boolean forbidden, boolean blocked) {
        if (forbidden) {
            return getString(R.string.bypassed_app_list);
        }
        return blocked ? getString(R.string.blocking_ads_list) : "";
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt a running loadApps. The retry loop checks isCancelled,
        // and a cancelled AsyncTask goes to onCancelled instead of onPostExecute.
        if (loadTask != null) loadTask.cancel(false);

        super.onDestroy();
    }

    public class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        /**
         * These views are looked up in onPreExecute from the slide's root view and used again on
         * the UI thread in onPostExecute.
         */
        View progressView;
        CardListView listView;
        View rootView;

        LoadAppsTask(View rootView) {
            this.rootView = rootView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cards and their states are cleared on the UI thread before the background thread
            // refills them, so indexes always match the newest cards.
            Onboarding.mApps.clear();
            Onboarding.mAppCardToggleStates.clear();
            Onboarding.mEnableStates.clear();

            progressView = rootView.findViewById(R.id.progressView);
            listView = (CardListView) rootView.findViewById(R.id.cardList);

            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Makes up to 10 attempts with a 1 s pause after each failure, like the filter slide.
            for (int tries = 1; !isCancelled(); tries++) {
                try {
                    loadApps();
                    // A successful load leaves the loop at once, with no pause.
                    break;
                } catch (Exception e) {
                    LOG.error("Could not get apps", e);
                    // A failed attempt may already have added some cards, so the lists are emptied
                    // again; otherwise the next try would add duplicate entries.
                    Onboarding.mApps.clear();
                    Onboarding.mAppCardToggleStates.clear();
                    Onboarding.mEnableStates.clear();
                    // After the tenth failure the lists stay empty, and the slide shows no apps.
                    if (tries == 10) {
                        break;
                    }
                }
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                } catch (InterruptedException e) {
                    // An interrupt only cuts the pause short; the loop carries on as long as the
                    // task is not cancelled.
                    LOG.error(e);
                }
            }
            return null;
        }

        /**
         * One card per installed app that the engine knows, system apps without a launcher entry
         * left out.
         */
        private void loadApps() throws Exception {
            // Runs on the background thread. The four engine lists are fetched once before the
            // loop, and any exception they throw ends the whole attempt.
            PackageManager pm = getContext().getPackageManager();
            List<SSLAppInfo> sslApps = ServiceAPIManager.getInstance().getAllSslApps();
            List<String> blockedApps = ServiceAPIManager.getInstance().getAdBlockedApps();
            List<String> forbiddenApps = ServiceAPIManager.getInstance().getAdBlockForbiddenApps();
            List<String> preferredApps = ServiceAPIManager.getInstance().getAdBlockPreferredApps();

            for (SSLAppInfo app : sslApps) {
                ApplicationInfo ai;
                try {
                    // appName holds the package name; apps that the engine lists but that are not
                    // installed are skipped.
                    ai = pm.getApplicationInfo(app.appName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                // A system package with a launcher entry stays, and one without a launcher entry
                // is skipped; non-system apps always stay.
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && pm.getLaunchIntentForPackage(app.appName) == null) {
                    continue;
                }
                // Forbidden wins over the other two lists: a forbidden app is never marked blocked
                // or preferred here, even if it appears in them.
                boolean forbidden = forbiddenApps.contains(app.appName);
                boolean blocked = !forbidden && blockedApps.contains(app.appName);
                boolean preferred = !forbidden && preferredApps.contains(app.appName);

                AppSwitchCard card = new AppSwitchCard(getContext(), getActivity(), app.appName, app.appLabel,
                        getBlockStatus(forbidden, blocked), pm.getApplicationIcon(ai), app.appName,
                        forbidden, preferred, blocked);
                // The index is the card's position in mApps, which updateAdapter and enableAll use
                // to find its state.
                card.setIndex(Onboarding.mApps.size());
                Onboarding.mApps.add(card);
                // The recorded state is what the switch shows.
                Onboarding.mAppCardToggleStates.add(blocked || preferred);
                // Records the inverse of forbidden for each card, at the same index.
                Onboarding.mEnableStates.add(!forbidden);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                super.onPostExecute(aVoid);

                // The adapter wraps the shared mApps list itself, so later changes to the cards
                // show after notifyDataSetChanged.
                adapter = new CardArrayAdapter(getContext(), Onboarding.mApps);
                listView.setAdapter(adapter);

                progressView.setVisibility(View.GONE);
            }
        }
    }
}
