/*
 * Shows an onboarding page that lists the installed apps whose ad blocking needs HTTPS filtering,
 * with a button that opens the certificate management screen. onCreateView wires the button and
 * starts LoadAppsTask. The task asks the service for the ad-blocked app packages and filters them,
 * retrying until at least one package is left or ten attempts have failed. It then turns each
 * package's icon and label into an AppCard and binds the cards on the UI thread. The static
 * packageManager is set in onActivityCreated and read by the task, and two dialog flags are reset
 * when the page is hidden and saved with the instance state.
 */
package com.pelvitec.vpnui.views.onboarding;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.util.StringUtils;
import com.pelvitec.vpnui.activity.ManageCertificate;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.cards.AppCard;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpsSelectOnboarding extends BaseOnboarding {

    public static final String NOTIFY_HTTPS_DIALOG_TAG = "notifyUserHttpsDialog";

    /**
     * Static, so it is shared by all instances; onCreateView runs before onActivityCreated, so the
     * background task can reach loadAppPackages before this is set, which is why that method falls
     * back to Z7Shared.context.
     */
    private static PackageManager packageManager;
    private Logger logger = Logger.getLogger(HttpsSelectOnboarding.class);
    private LoadAppsTask loadTask;

    private Boolean dialogShown = false;
    private Boolean dialogHandled = false;

    private List<Card> cards = new ArrayList<Card>();



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_https_select, container, false);
        layoutContainer = (RelativeLayout) view.findViewById(R.id.main_layout);
        AppBarLayout appbar = (AppBarLayout) view.findViewById(R.id.appbar);
        appbar.setBackgroundColor(getDefaultBackgroundColor());

        Button btn = (Button) view.findViewById(R.id.btn_install_cert);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The onboarding-shown preference is written before ManageCertificate starts, and
                // the extra backPressToMain is set to true.
                Z7Prefs.setOnboardingShown(getContext(), true);
                Intent installCert = new Intent(getContext(), ManageCertificate.class);
                installCert.putExtra("backPressToMain", true);
                startActivity(installCert);
            }
        });

        // A view made again while the last view's task still loads replaces that task, so the two
        // never fill the card list together.
        if(loadTask != null) loadTask.cancel(false);
        // A new task for each view, so the task finds the progress view and card list inside this
        // view; the thread pool keeps its sleeps from holding up other AsyncTasks.
        loadTask = new LoadAppsTask(view);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The dialog is built and shown each time the page becomes visible; dialogShown is set to
        // true even when the finishing activity skips showing it.
        if(isVisibleToUser) {
            GeneralDialogFragment dialog = GeneralDialogFragment.newInstance(null, getString(R.string.onboarding_https_dialog_content), getString(R.string.got_it_button), "LEARN MORE");

            if(!getActivity().isFinishing()) {
                dialog.showAllowingStateLoss(getActivity().getFragmentManager(), NOTIFY_HTTPS_DIALOG_TAG);
            }
            dialogShown = true;
        }

        else {
            // They swiped away
            dialogShown = false;
            dialogHandled = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onActivityCreated.
        outState.putBoolean("dialogShown", dialogShown);
        outState.putBoolean("dialogHandled", dialogHandled);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set again on every activity creation, replacing any value left by an earlier instance.
        packageManager = getContext().getPackageManager();

        if(savedInstanceState != null) {
            dialogShown = savedInstanceState.getBoolean("dialogShown");
            dialogHandled = savedInstanceState.getBoolean("dialogHandled");
        }
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getContext(), R.color.sysWhite);
    }

    @Override
    public boolean isPolicyRespected() {
        return true;
    }

    /**
     * Does nothing, unlike the filters page, which logs its dialog flags.
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {
    }

    public void setDialogHandled(Boolean b) {
        dialogHandled = b;
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets the current attempt or sleep finish; the retry and card loops stop at
        // their next isCancelled check.
        if(loadTask != null) loadTask.cancel(false);

        super.onDestroy();
    }

    public class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts as an immutable empty list; loadAppPackages replaces it with the service result,
         * which the filter loop edits in place through its iterator, so that result must support
         * removal.
         */
        private List<String> appPackages = Collections.emptyList();

        View progressView;
        CardListView cardList;
        CardArrayAdapter adapter;

        View rootView;
        LoadAppsTask(View rootView) {
            this.rootView = rootView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            cards.clear();

            cardList = (CardListView) rootView.findViewById(R.id.cardList);
            progressView = rootView.findViewById(R.id.progressView);

            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Makes up to ten attempts with a 2 s pause after each failure, so at most nine
            // pauses, about 18 s, before giving up.
            Boolean keepLoading = true;
            int countTries = 0;

            logger.finetrace("Getting apps");

            while(keepLoading && !isCancelled()) {
                boolean loaded = loadAppPackages();
                if(loaded) {
                    keepLoading = false;
                    logger.finetrace("Got apps");
                }
                else if(++countTries == 10) {
                    keepLoading = false;
                    logger.error("Could not get apps");
                } else {
                    try {
                        logger.finetrace("Try to get apps again");
                        Thread.sleep(TimeUnit.SECONDS.toMillis(2));
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                }
            }

            // Each package needs both a non-empty label and an icon; a package that fails either
            // check, or throws, is logged and skipped, so there can be fewer cards than packages.
            for(String s : appPackages) {
                if(isCancelled()) break;
                String appName;
                Drawable appIcon;

                try {
                    // getApplicationInfo throws NameNotFoundException for a package that was
                    // removed after filtering; the catch below handles it like any other failure.
                    appIcon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(s, 0));
                    appName = ServiceAPIManager.getInstance().getAppLabel(s);

                    if(StringUtils.isEmpty(appName) || appIcon == null) {
                        throw new IllegalArgumentException("Invalid app input for: " + s);
                    }
                } catch (Exception e) {
                    logger.error("Could not get app: " + s , e);
                    continue;
                }

                AppCard card = new AppCard(getContext(), appName, appIcon, s);
                cards.add(card);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled task binds nothing and leaves the progress view showing.
            if(!isCancelled()) {
                super.onPostExecute(aVoid);

                // Binds the cards as collected; cards is the fragment's own list, which the next
                // task clears in its onPreExecute.
                adapter = new CardArrayAdapter(getContext(), cards);
                cardList.setAdapter(adapter);

                progressView.setVisibility(View.GONE);
            }

        }

        /**
         * Returns true only when at least one package is left after filtering; a null or empty
         * service result, or an exception from the service, returns false so that the caller
         * retries.
         */
        private boolean loadAppPackages() {
            if(packageManager == null) packageManager = Z7Shared.context.getPackageManager();

            try {
                appPackages = ServiceAPIManager.getInstance().getAdBlockedApps();
                if (appPackages == null || appPackages.isEmpty()) throw new IllegalStateException("appPackages == null");
            } catch (Exception e) {
                logger.error("Failed to get list", e);
                return false;
            }

            // Filter list to smaller size
            Iterator<String> it = appPackages.iterator();
            while(it.hasNext()) {
                String pack = it.next();

                // A package is kept only if HTTPS filtering is required for it, its
                // ApplicationInfo resolves, and it is either not a system app or an updated system
                // app with a launch intent. Example: a preinstalled system package that was never
                // updated is removed, while the same package after an update stays if it can be
                // launched.
                if (!Utils.isHTTPSFilteringRequired(pack)) {
                    // don't need to filter those applications
                    it.remove();
                } else {
                    ApplicationInfo ai;
                    try {
                        ai = packageManager.getApplicationInfo(pack, 0);
                        if (ai == null) throw new IllegalStateException("applicationInfo == null");
                    } catch (PackageManager.NameNotFoundException e) {
                        logger.finetrace(e.toString());
                        it.remove();
                        continue;
                    } catch (Exception e) {
                        logger.error("Unexpected exception while getting applicationInfo", e);
                            it.remove();
                            continue;
                    }
                    if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        // system application
                        if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                            // update of system application
                            // check if the open Activity exist (means that it has UI)
                            Intent launch = packageManager.getLaunchIntentForPackage(pack);
                            if (launch == null) {
                                // not user application
                                logger.finetrace("app has no launch intent: " + pack);
                                it.remove();
                            } else {
                                logger.finetrace("app is updated system: " + pack);
                            }
                        } else {
                            logger.finetrace("app is not updated system app: " + pack);
                            it.remove();
                        }
                    }
                }
            }
            // The size is taken after filtering, so a service list whose packages were all removed
            // counts as a failed attempt.
            return appPackages.size() >= 1;
        }
    }
}
