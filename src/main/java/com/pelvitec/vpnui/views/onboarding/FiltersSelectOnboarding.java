/*
 * Shows an onboarding page that fetches the ad-filter lists from the service, drops three named
 * lists, and shows each remaining list as a card with a switch. onCreateView starts a
 * LoadListsTask that clears the shared card and toggle lists on the UI thread, retries
 * loadEasyLists in the background, builds one card and one toggle state per list, and then binds
 * them through FiltersSelectAdapter and hides the progress view. The list data and the toggle
 * states live in static fields of Onboarding. Whether the page's info dialog was shown or handled
 * is kept in two flags that survive visibility changes and saved instance state.
 */
package com.pelvitec.vpnui.views.onboarding;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.vpnui.activity.Onboarding;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.views.cards.ListSwitchCard;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FiltersSelectOnboarding extends BaseOnboarding {

    /**
     * Tag passed when the info dialog is shown through the activity's fragment manager.
     */
    public static final String NOTIFY_FILTERS_DIALOG_TAG = "notifyUserFiltersDialog";

    private LoadListsTask loadTask;
    FiltersSelectAdapter adapter;

    /**
     * Both flags are reset when the page leaves view, saved in onSaveInstanceState and restored in
     * onActivityCreated; dialogHandled otherwise changes only through setDialogHandled.
     */
    private Boolean dialogShown = false;
    private Boolean dialogHandled = false;

    /**
     * Filled on the background thread by LoadListsTask and handed to the adapter in onPostExecute;
     * the card at index i goes with the toggle state at index i of
     * Onboarding.mEasyListToggleStates.
     */
    private List<Card> cards = new ArrayList<Card>();

    CardListView listView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_filters_select, container, false);
        layoutContainer = (RelativeLayout) view.findViewById(R.id.main_layout);
        AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);


        appbar.setBackgroundColor(getDefaultBackgroundColor());

        // A view made again while the last view's task still loads replaces that task, so the two
        // never fill the card list together.
        if(loadTask != null) loadTask.cancel(false);
        // The task keeps this view, so its callbacks find the progress view and card list inside
        // it and not inside an older view.
        loadTask = new LoadListsTask(view);
        // THREAD_POOL_EXECUTOR lets the retry loop, which may sleep for seconds, run beside other
        // AsyncTasks instead of queuing behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The dialog is shown again each time the page becomes visible.
        if(isVisibleToUser) showFiltersDialog();
        else {
            // They swiped away
            LOG.finetrace("Setting dialogShownFalse");
            dialogShown = false;
            dialogHandled = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onActivityCreated, so a recreated fragment keeps
        // its dialog state.
        outState.putBoolean("dialogShown", dialogShown);
        outState.putBoolean("dialogHandled", dialogHandled);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no saved state the flags keep their current values, which start as false.
        if(savedInstanceState != null) {
            dialogShown = savedInstanceState.getBoolean("dialogShown");
            dialogHandled = savedInstanceState.getBoolean("dialogHandled");
        }
    }

    private void showFiltersDialog() {
        // The dialog has no title; its content and first button come from string resources, and
        // the second button label is fixed text.
        GeneralDialogFragment dialog = GeneralDialogFragment.newInstance(null, getString(R.string.onboarding_filters_dialog_content), getString(R.string.got_it_button), "LEARN MORE");

        // When the activity is finishing nothing is shown, but dialogShown below is still set to
        // true.
        if(!getActivity().isFinishing()) {
            LOG.finetrace("Showing dialog");
            dialog.showAllowingStateLoss(getActivity().getFragmentManager(), NOTIFY_FILTERS_DIALOG_TAG);
        }
        dialogShown = true;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getContext(), R.color.sysWhite);
    }

    @Override
    public boolean isPolicyRespected() {
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // Only logs the two dialog flags; nothing is shown to the user.
        LOG.finetrace("Illegal request: dialogShown: " + dialogShown + ", dialogHandled: " + dialogHandled);
    }

    /**
     * The only setter for dialogHandled; the value lasts until the page is hidden again, and it is
     * kept across recreation through the saved state.
     */
    public void setDialogHandled(Boolean b) {
        dialogHandled = b;
    }

    /**
     * Card adapter that also sets each row's switch from a list of booleans kept in the same order
     * as the cards.
     */
    static class FiltersSelectAdapter extends CardArrayAdapter {

        List<Boolean> toggleStates;

        FiltersSelectAdapter(Context context, List<Card> cards, List<Boolean> toggleStates) {
            super(context, cards);

            this.toggleStates = toggleStates;
        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows can be recycled through convertView, so the switch is set on every call;
            // otherwise a reused row could keep the state of the card it showed before.
            View v = super.getView(position, convertView, parent);

            SwitchCompat toggle = (SwitchCompat) v.findViewById(R.id.enable_switch);
            toggle.setChecked(getToggleState(position));

            return v;
        }

        Boolean getToggleState(int pos) {
            // Throws IndexOutOfBoundsException if toggleStates holds fewer entries than there are
            // cards; LoadListsTask adds exactly one entry per card to keep the two lists the same
            // length.
            return toggleStates.get(pos);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and touch the views; doInBackground only
     * fetches data and builds the cards.
     */
    public class LoadListsTask extends AsyncTask<Void, Void, Void> {

        View progressView;
        View rootView;

        LoadListsTask(View rootView) {
            this.rootView = rootView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cards and their toggle states are cleared on the UI thread before the background
            // thread refills them, so toggle positions always match the newest cards.
            cards.clear();
            Onboarding.mEasyListToggleStates.clear();

            // The views are looked up in the view given to the constructor and used again in
            // onPostExecute.
            progressView = rootView.findViewById(R.id.progressView);
            listView = (CardListView) rootView.findViewById(R.id.cardList);

            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Makes up to 10 attempts with a 1 s pause after each failure, so about 9 s of
            // sleeping before giving up. An interrupt only ends the current pause; the loop also
            // ends once the task is cancelled.
            Boolean keepLoading = true;
            int countTries = 0;

            LOG.debug("Getting lists");

            // Example: if the first two calls fail and the third succeeds, the loop sleeps twice,
            // about 2 s in all, and exits with countTries at 2.
            while(keepLoading && !isCancelled()) {
                boolean loaded = loadEasyLists();
                if(loaded) {
                    keepLoading = false;
                    LOG.debug("Got easylists");
                }
                else if(++countTries == 10) {
                    keepLoading = false;
                    LOG.error("Could not get lists");
                } else {
                    try {
                        LOG.debug("Try to get lists again");
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    } catch (InterruptedException e) {
                        LOG.error(e);
                    }
                }
            }

            // Runs even if every attempt failed, using whatever easyListInfoList currently holds,
            // and stops once the task is cancelled.
            // Each card gets its list's index, and one toggle state is appended per card, so
            // toggle positions line up with card positions.
            for (final EasyListInfo easyListInfo : Onboarding.easyListInfoList) {
            if (isCancelled()) break;
            // indexOf gives the list's position in the filtered list, which is also the card's
            // position, because cards are added in list order.
            final ListSwitchCard card = new ListSwitchCard(getActivity(), getContext(), easyListInfo.name, easyListInfo.desc, Onboarding.easyListInfoList.indexOf(easyListInfo), easyListInfo);
            // Only an active value of exactly 1 turns the switch on; any other value shows it off.
            Onboarding.mEasyListToggleStates.add(easyListInfo.active == 1);
            cards.add(card);
        }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled task binds nothing and leaves the progress view as it is.
            if(!isCancelled()) {
                super.onPostExecute(aVoid);


                // The adapter gets the same list objects that the background loop filled, not
                // copies.
                adapter = new FiltersSelectAdapter(getContext(), cards, Onboarding.mEasyListToggleStates);
                listView.setAdapter(adapter);

                progressView.setVisibility(View.GONE);


            }
                }
    }
    /**
     * Fetches the lists into the shared Onboarding.easyListInfoList and returns whether the fetch
     * gave at least one entry; any exception from the service call counts as a failure, which
     * makes the caller retry.
     */
    private boolean loadEasyLists() {
        boolean result = false;
        try {
            Onboarding.easyListInfoList = ServiceAPIManager.getInstance().getEasyListInfo();

        } catch (Exception e) {
            LOG.error("Failed to set the list", e);
            return result;
        }

        // Success is judged on the size before filtering, so a result that holds only the three
        // named lists still returns true and leaves an empty list.
        if (Onboarding.easyListInfoList.size() >= 1) {
            // Leave the three named lists out of the onboarding list
            int removedLists =0;
            for (Iterator<EasyListInfo> list = Onboarding.easyListInfoList.iterator(); list.hasNext();) {
                EasyListInfo info = list.next();
                // Names are compared exactly, case included.
                if (info.name.equals("English List") || info.name.equals("Filter List") || info.name.equals("Mobile Ads Filter")) {
                    list.remove();
                    removedLists++;
                    // Once three entries have been removed the scan stops early; with fewer
                    // matches the whole list is walked.
                    if (removedLists == 3) {
                        result = true;
                        break;
                    }

                }
            }
            result = true;
        } else {
            LOG.error("List is less than 1");
            return result;

        }

        return result;
    }
    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt the background thread; the retry loop ends at its next
        // check.
        if(loadTask != null) loadTask.cancel(false);

        super.onDestroy();
    }
}
