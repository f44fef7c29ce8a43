/*
 * Runs the main screen: a navigation drawer plus three cards showing the VPN switch state, a block
 * count for a chosen period and the top blocked apps. Card content is read from the
 * ServiceAPIManager singleton. onResume refreshes all three cards at once, and again after a
 * background poll sees the service connected. Dialog fragments for the first-run intro, the
 * disable confirmation and the surveys all report back through shared click callbacks, which tell
 * dialogs apart by fragment tag. VPN state changes arrive through onVPNEnabled and onVPNDisabled
 * and redraw the switch card, and one-shot prompts are gated by flags kept in Z7Prefs.
 */
package com.pelvitec.vpnui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;
import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.OCEnginePrefs;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Constants;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.cards.BlockStatsCard;
import com.pelvitec.vpnui.views.cards.ExpandDescription;
import com.pelvitec.vpnui.views.cards.ExpandSwitchCard;
import com.pelvitec.vpnui.views.cards.TopBlockAppsCard;
import com.pelvitec.vpnui.views.dialogs.CheckBoxDialogFragment;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;
import com.thefinestartist.finestwebview.FinestWebView;

import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Serves as the listener for drawer items, switch-card toggles and both dialog fragment types, so
 * every one of those callbacks is routed back to this activity instance and dispatched by item id
 * or tag.
 */
public class MainActivity extends VPNBaseActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        ExpandSwitchCard.OnCardSwitch,
        CheckBoxDialogFragment.OnDialogFragmentClickListener,
        GeneralDialogFragment.OnDialogFragmentClickListener {

    /**
     * Must stay a compile-time constant (final and set from a literal) because onPosSwitch and
     * onNegSwitch use it as a case label. It is also the id given to the switch card, which is how
     * those handlers recognise the card.
     */
    private final String cardId = "vpnCardTag";
    private ExpandSwitchCard vpnSwitchCard;
    private BlockStatsCard blockStatsCard;
    private TopBlockAppsCard topBlockAppsCard;
    private DrawerLayout drawerLayout;

    /**
     * Each tag is passed to showAllowingStateLoss and later matched in the click callbacks, which
     * are shared by every dialog of the same fragment type. Changing a value here changes both
     * ends together.
     */
    public static final String VPN_INTRO_DIALOG = "dialogVPNIntro";
    public static final String BATTERY_INTRO_DIALOG = "dialogBatteryIntro";
    public static final String CONFIRM_DISABLE_DIALOG = "dialogConfirmDisableVPN";
    public static final String INSTALL_SURVEY_DIALOG = "dialogInstallSurvey";
    public static final String ONE_DAY_SURVEY_DIALOG = "dialogOneDaySurvey";
    private static final long fourHoursMillis = TimeUnit.HOURS.toMillis(4);
    private NavigationView navigationView;
    private MenuItem advancedOptionsItem;
    private boolean legacyUser;
    /**
     * Created on the first reportConnectionIssue call and reused for later reports from the same
     * activity instance.
     */
    private AdBlockConnIssueReport connIssueReport;

    /**
     * Selected statistics period: 0 today, 1 last week, 2 last month, 3 all time. The stats card
     * menu writes it and updateStatisticsCard reads it, so the choice survives each onResume
     * refresh. It starts at 0, meaning today.
     */
    int statsPeriod = 0;
    /**
     * Reset in onCreate from the view-log preference. While true, taps on the drawer header are
     * counted toward unlocking the advanced options item.
     */
    private boolean advancedOptionsHidden = true;

    /**
     * Holds a deadline (time of the last counted tap plus 5000 ms), not the tap time itself. The
     * starting value of -1 is always in the past, so the very first tap starts a fresh count.
     */
    private long lastTapTime = -1;
    private int tapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_swipe);

        showTermsDialog();

        logLegacyNotificationSetting();

        // The progress view is hidden straight away; nothing else in this class makes it visible
        // again.
        findViewById(R.id.progressView).setVisibility(View.GONE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle keeps the toolbar icon in step with the drawer's open or closed state.
        // syncState is called after the listener is added so the icon matches the drawer's current
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //Add version to navbar
        View navHeader = getLayoutInflater().inflate(R.layout.nav_header_main, navigationView, false);
        // The header is inflated without being attached and then added through addHeaderView. Its
        // click listener feeds the hidden advanced-options tap counter.
        navHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countAdvancedOptionsTap();
            }
        });
        navigationView.addHeaderView(navHeader);
        ((TextView)navHeader.findViewById(R.id.versionInfo)).setText(String.valueOf(getResources().getInteger(R.integer.build_version)));

        getToolbar("", true);
        // the navigation icon on the Toolbar opens the drawer
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // set hambug resource
        actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_menu_white_24dp));
        // show the actionbar with navigation controller
        actionBar.show();

        // If the service call fails, the user is treated as non-legacy. That makes the install
        // survey eligible and times the one-day survey from install time instead of upgrade time.
        try {
            legacyUser = ServiceAPIManager.getInstance().getLegacyUser();
        } catch (Exception e) {
            legacyUser = false;
            LOG.error("Could not check legacy status", e);
        }

        //Card for vpn enable/disable switch
        ExpandDescription expDescription = new ExpandDescription(this, getString(R.string.vpn_card_learn_more));

        // The activity is passed as both the context and the OnCardSwitch listener, so toggles of
        // this card arrive in onPosSwitch and onNegSwitch.
        vpnSwitchCard = new ExpandSwitchCard(this, this);
        vpnSwitchCard.addCardExpand(expDescription);
        vpnSwitchCard.setId(cardId);
        CardHeader vpnCardHeader = new CardHeader(this);
        vpnCardHeader.setTitle(getString(R.string.card_vpn_title));
        vpnCardHeader.setButtonOverflowVisible(true);
        // Overflow menu: the report item sends a non-feedback Instabug report and the help item
        // opens a new chat. A failed invoke is logged and a long toast is shown instead of letting
        // the exception escape the menu callback.
        vpnCardHeader.setPopupMenu(R.menu.vpn_card_menu, new CardHeader.OnClickCardHeaderPopupMenuListener() {
            @Override
            public void onMenuItemClick(BaseCard baseCard, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.report_conn_issue:
                        AnalyticsLogger.logContentView(mClassname, mClassname, "VPNCard connection issue");
                        instabugReport(false);
                        break;
                    case R.id.get_help:
                        AnalyticsLogger.logContentView(mClassname, mClassname, "VPNCard chat");
                        try {
                            Instabug.invoke(InstabugInvocationMode.NEW_CHAT);
                        } catch (Exception x) {
                            LOG.error("Could not invoke instabug", x);
                            Toast.makeText(Z7Shared.context, Z7Shared.context.getString(R.string.instabug_error), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });

        vpnSwitchCard.addCardHeader(vpnCardHeader);
        CardViewNative mainCardView = (CardViewNative) (findViewById(R.id.vpn_switch_card));
        mainCardView.setCard(vpnSwitchCard);

        // Fills the switch card from the current VPN state before the other cards are built;
        // onResume repeats this on every return to the screen.
        updateVPNCard();

        //Card for stats
        blockStatsCard = new BlockStatsCard(this);
        CardHeader statsCardHeader = new CardHeader(this);
        statsCardHeader.setTitle(getString(R.string.card_statistics_title));
        statsCardHeader.setButtonOverflowVisible(true);
        // Each period item queries the service for its count and then stores the period in
        // statsPeriod, so later refreshes repeat the same query. For today, week and month,
        // statsPeriod changes only if the query succeeds.
        statsCardHeader.setPopupMenu(R.menu.stats_card_menu, new CardHeader.OnClickCardHeaderPopupMenuListener() {
            @Override
            public void onMenuItemClick(BaseCard baseCard, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.blocked_today:
                        try {
                            updateBlockCount(ServiceAPIManager.getInstance().getDailyAdsBlocked());
                            statsPeriod = 0;
                        } catch (Exception e) {
                            LOG.error(e);
                        }
                        break;
                    case R.id.blocked_weekly:
                        try {
                            updateBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked(Utils.getTimeLastWeek()));
                            statsPeriod = 1;
                        } catch (Exception e) {
                            LOG.error(e);
                        }
                        break;
                    case R.id.blocked_monthly:
                        try {
                            updateBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked(Utils.getTimeLastMonth()));
                            statsPeriod = 2;
                        } catch (Exception e) {
                            LOG.error(e);
                        }
                        break;
                    // Unlike the three cases above, statsPeriod is set outside the try. Choosing
                    // all time therefore records period 3 even when the count could not be read.
                    case R.id.blocked_all:
                        try {
                            updateBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked());
                        } catch (Exception e) {
                            LOG.error(e);
                        }
                        statsPeriod = 3;
                        break;
                    // Opens the filtering log without changing statsPeriod, so the card keeps its
                    // current period.
                    case R.id.filtering_log:
                        startActivity(new Intent(getApplicationContext(), FilterLog.class));
                        break;
                }
            }
        });
        blockStatsCard.addCardHeader(statsCardHeader);
        mainCardView = (CardViewNative) (findViewById(R.id.block_stats_card));
        mainCardView.setCard(blockStatsCard);

        //Card for Top Blocked Apps
        topBlockAppsCard = new TopBlockAppsCard(this);
        CardHeader topAppsCardHeader = new CardHeader(this);
        topAppsCardHeader.setTitle("Top Blocked Apps");
        topAppsCardHeader.setButtonOverflowVisible(true);
        // Only the manage-apps item is handled. Any other id from this menu falls through the
        // switch with no effect.
        topAppsCardHeader.setPopupMenu(R.menu.top_apps_menu, new CardHeader.OnClickCardHeaderPopupMenuListener() {
            @Override
            public void onMenuItemClick(BaseCard baseCard, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.manage_apps:
                        startActivity(new Intent(getApplicationContext(), AppManagement.class));
                        break;
                }
            }
        });
        topBlockAppsCard.addCardHeader(topAppsCardHeader);
        mainCardView = (CardViewNative) (findViewById(R.id.top_apps_card));
        mainCardView.setCard(topBlockAppsCard);

        // The view-log preference also serves as the advanced-options unlock flag.
        // countAdvancedOptionsTap writes it, and here it decides whether the drawer item starts
        // out visible.
        boolean appOptionEnabled = Z7Prefs.isViewLogEnabled(getApplicationContext());

        advancedOptionsHidden = !appOptionEnabled;
        if (appOptionEnabled) {
            LOG.finetrace("Advanced options available in onCreate");
            advancedOptionsItem = navigationView.getMenu().findItem(R.id.advanced_options);
            advancedOptionsItem.setVisible(true);
        }

        // All cards setup done. Check for user first time introduction and enable VPN
        if (Z7Prefs.getVPNIntroComplete(this)) {
            try {
                // Enables automatically only when the VPN is currently off and the service does
                // not report a user-initiated disable, so a user who switched it off is not
                // overridden on launch. Any service error skips the enable.
                if (!Utils.isVPNEnabled() && !ServiceAPIManager.getInstance().isDisabledByUser()) {
                    vpnHelper.enable();
                }
            } catch (Exception e) {
                LOG.error(e);
            }
        } else {
            // First run: the intro chain goes VPN_INTRO_DIALOG, then BATTERY_INTRO_DIALOG. Only
            // the positive button of the second marks the intro complete and enables the VPN.
            showVpnIntroDialog();
        }

    }

    /**
     * Counts are dropped quietly when blockStatsCard has not been assigned.
     */
    private void updateBlockCount(long blockCount) {
        if (blockStatsCard != null) blockStatsCard.setBlockCount(blockCount);
    }

    private void showTermsDialog() {

        // Shown only until the user has agreed once.
        boolean isTermsAgreed = Z7Prefs.isTermsAgreed(getApplicationContext());

        if (!isTermsAgreed) {

            SpannableString spannable = new SpannableString("By continuing you agree with our Terms of Service and Privacy Policy");
            // The span ranges are character offsets into the 68-character message. 'By continuing
            // you agree with our ' is 33 characters, so 'Terms of Service' (16) covers 33 to 49. '
            // and ' (5) brings the start to 54, and 'Privacy Policy' (14) covers 54 to 68. Editing
            // the sentence requires recomputing both ranges.
            spannable.setSpan(new TermsLinkSpan(TermsLinkSpan.TERMS_LINK), 33, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new TermsLinkSpan(TermsLinkSpan.PRIVACY_LINK), 54, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView message = new TextView(this);
            message.setPadding(24,16,24,16);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            message.setHighlightColor(ContextCompat.getColor(this, R.color.actionButton));
            message.setText(spannable);
            // Without LinkMovementMethod the ClickableSpans are drawn but do not respond to taps.
            message.setMovementMethod(LinkMovementMethod.getInstance());
            AlertDialog.Builder builder;
            // The custom DialogTheme is used from API 22; older releases fall back to the
            // framework's light device-default theme.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            } else {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            }
            builder
                    .setTitle("Attention")
                    .setIcon(ContextCompat.getDrawable(this, R.drawable.logo))
                    .setView(message)
                    .setPositiveButton(getString(R.string.got_it_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Agreement is recorded only from this button. The dialog is
                                    // made non-cancelable below, so back presses and outside taps
                                    // cannot close it without agreeing.
                                    Z7Prefs.setTermsAgreed(getApplicationContext());
                                    AnalyticsLogger.logContentView(mClassname, mClassname, "Terms agreed");
                                }
                            });

            AlertDialog alrtdlg = builder.create();
            alrtdlg.setCancelable(false);
            try {
                // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus. getWindow
                // can return null, hence the catch; the dialog is then shown without the flag.
                alrtdlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } catch (NullPointerException e) {
                LOG.error(e);
            }
            AnalyticsLogger.logContentView(mClassname, mClassname, "Show Terms Dialog");
            alrtdlg.show();
        }
    }

    /**
     * Static nested class, so it holds no reference to the activity. Pages are opened through the
     * shared context Z7Shared.context instead.
     */
    static class TermsLinkSpan extends ClickableSpan {
        private int linkType;
        static int TERMS_LINK = 0;
        static int PRIVACY_LINK = 1;

        TermsLinkSpan(int linkType) {
            super();
            this.linkType = linkType;
        }

        @Override
        public void onClick(View textView) {
            // A span built with TERMS_LINK (0) opens url_terms and one built with PRIVACY_LINK (1)
            // opens url_privacy. The field holds whichever of the two the span was built with.
            if (linkType == TERMS_LINK) {
                openInWebView(Z7Shared.context.getString(R.string.url_terms));
            } else if (linkType == PRIVACY_LINK) {
                openInWebView(Z7Shared.context.getString(R.string.url_privacy));
            }
        }

        /**
         * Opens the page in an in-app browser with the icon menu hidden, an empty default title,
         * and the title kept fixed instead of taken from the page's HTML.
         */
        private void openInWebView(String url){
            new FinestWebView.Builder(Z7Shared.context)
                    .showIconMenu(false)
                    .titleDefault("")
                    .updateTitleFromHtml(false)
                    .show(url);
        }
    }

    /**
     * Uses its own local legacyUser, separate from the field, which onCreate has not yet assigned
     * when this runs. Errors are logged and otherwise ignored.
     */
    private void logLegacyNotificationSetting() {
        try {
            boolean legacyUser = ServiceAPIManager.getInstance().getLegacyUser();
            if (legacyUser) {
                LOG.info("Legacy user notification setting: " + ServiceAPIManager.getInstance().getShowNotificationEnable());
            }
        } catch (Exception e) {
            LOG.error("Could not check legacy notifications", e);
        }

    }

    /**
     * Derives the switch card's title, description, switch and partial-switch state from
     * Utils.isVPNEnabled and Utils.isCertInstalled. The disable reason is fetched first, for
     * logging and for the disabled description. If the service call throws, the reason stays 0 and
     * 0 is what getVpnDisabledReasonString receives.
     */
    public void updateVPNCard() {
        int disabledReason = 0;
        try {
            disabledReason = ServiceAPIManager.getInstance().getVPNDisabledReason();
        } catch (Exception e) {
            LOG.error("Can not get latest vpn status", e);
        }
        AnalyticsLogger.logContentView(mClassname, mClassname, "updateVPNCard: " + disabledReason);
        // Enabled with certificate: partial state 0 and learn-more hidden. Enabled without
        // certificate: the description is overwritten with the partial-block text, partial state 3
        // and learn-more shown. Disabled: partial state 1 and learn-more hidden.
        if (Utils.isVPNEnabled()) {
            vpnSwitchCard.setTitle(getString(R.string.adclear_enabled_status_title));
            vpnSwitchCard.setDescription(getString(R.string.adclear_enabled_status_desc));
            vpnSwitchCard.setEnableSwitch(true);
            if (!Utils.isCertInstalled()) {
                vpnSwitchCard.setDescription(getString(R.string.adclear_partial_block_status));
                vpnSwitchCard.setPartialSwitch(3);
                vpnSwitchCard.setLearnMoreBtnVisibility(View.VISIBLE);
            } else {
                vpnSwitchCard.setPartialSwitch(0);
                vpnSwitchCard.setLearnMoreBtnVisibility(View.GONE);
            }
        } else {
            vpnSwitchCard.setTitle(getString(R.string.adclear_disabled_status_title));
            vpnSwitchCard.setDescription(Constants.getVpnDisabledReasonString(this, disabledReason));
            vpnSwitchCard.setPartialSwitch(1);
            vpnSwitchCard.setLearnMoreBtnVisibility(View.GONE);
            vpnSwitchCard.setEnableSwitch(false);
        }
    }

    /**
     * Called on every resume while an upgrade version is available, so the bar reappears whenever
     * the screen returns. A tap starts the install and hides the bar.
     */
    private void showUpdatePrompt(String version) {
        AnalyticsLogger.logContentView(mClassname, mClassname, "Prompt user update");
        final LinearLayout msgBarLayout = (LinearLayout) findViewById(R.id.msg_bar_layout);

        msgBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                installUpgradeApk();
                msgBarLayout.setVisibility(View.GONE);
            }
        });

        msgBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPosSwitch(ExpandSwitchCard card) {
        // While the intro is incomplete, switching on restarts the intro dialogs instead of
        // enabling directly. The VPN is then enabled from the battery dialog's positive button.
        switch (card.getId()) {
            case cardId:
                if (!Z7Prefs.getVPNIntroComplete(this)) {
                    showVpnIntroDialog();
                } else {
                    vpnHelper.enable();
                }
                break;
            default:
                LOG.error("Unknown type of card");
        }
    }

    @Override
    public void onNegSwitch(ExpandSwitchCard card) {
        switch (card.getId()) {
            case cardId:
                // The preference decides whether switching off needs confirmation. When it is
                // false, the VPN is disabled immediately.
                if (Z7Prefs.isDisabledFromAdclearOrNotificationBarWarningShow(Z7Shared.context)) {
                    showConfirmDisableVpnDialog();
                } else {
                    vpnHelper.disable();
                }
                break;
            default:
                LOG.error("Unknown type of card");
        }
    }

    @Override
    public void onVPNDisabled(int reason) {
        // Only redraws the switch card. The reason is logged here, but updateVPNCard fetches its
        // own reason from the service.
        AnalyticsLogger.logContentView(mClassname, mClassname, "onVPNDisabled reason: " + reason);
        updateVPNCard();
    }

    @Override
    public void onVPNEnabled() {
        // Every enable runs the install-survey check, which shows its dialog at most once because
        // of its preference flag.
        updateVPNCard();
        maybeShowInstallSurvey();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onOptionsItemSelected, menu_item_share");
                // Builds a plain-text share intent. FLAG_ACTIVITY_NEW_DOCUMENT is added only on
                // API 21 and later, where the flag exists.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }
                // The all-time count replaces '{0}' in both the body and the chooser title, e.g.
                // 1500 blocked gives '1500' in both. If the count cannot be read, 0 is shared.
                long totalBlocked = 0;
                try {
                    totalBlocked = ServiceAPIManager.getInstance().getTotalAdsBlocked();
                } catch (Exception x) {
                    LOG.error("Could not share total blocked", x);
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_title));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_content).replace("{0}", String.valueOf(totalBlocked)));
                startActivity(Intent.createChooser(intent, getString(R.string.sharing_chooser).replace("{0}", String.valueOf(totalBlocked))));
                ret = true;
                break;
            case R.id.menu_item_faq:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onOptionsItemSelected, menu_item_faq");
                startActivity(new Intent(mContext, FAQ.class));
                ret = true;
                break;
            default:
                // Unhandled items go to the base class, and its result is returned.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        AnalyticsLogger.logContentView(mClassname, mClassname, "onBackPressed");
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Always returns true so the tapped item is shown as selected. Only faq, add_lists and
        // uninstall close the drawer before leaving; the other items leave it as it was.
        switch (item.getItemId()) {
            case R.id.feedback:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.feedback");
                instabugReport(true);
                break;
            case R.id.faq:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.faq");
                startActivity(new Intent(mContext, FAQ.class));
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.add_lists:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.add_lists");
                startActivity(new Intent(this, EasyListActivity.class));
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.add_filters:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.add_filters");
                startActivity(new Intent(this, AdBlockAdditionalFilters.class));
                break;
            case R.id.action_settings:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.action_settings");
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_item_chat:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.menu_item_chat");
                try {
                    Instabug.invoke(InstabugInvocationMode.CHATS_LIST);
                } catch (Exception ix) {
                    LOG.error("Could not invoke instabug", ix);
                    Toast.makeText(Z7Shared.context, Z7Shared.context.getString(R.string.instabug_error), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.report_conn_issue:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.report_conn_issue");
                instabugReport(false);
                break;
            case R.id.action_about:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.action_about");
                startActivity(new Intent(this, About.class));
                break;
            case R.id.uninstall:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.uninstall");
                startActivity(new Intent(this, UninstallActivity.class));
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case R.id.advanced_options:
                AnalyticsLogger.logContentView(mClassname, mClassname, "onNavigationItemSelected, R.id.advanced_options");
                startActivity(new Intent(this, AdvancedProtection.class));
                break;
        }
        return true;
    }

    /**
     * Repeats the query for the period the user last picked. Values outside 0 to 3 do nothing, and
     * any service error leaves the previous count on the card.
     */
    public void updateStatisticsCard() {
        try {
            switch (statsPeriod) {
                case 0:
                    updateBlockCount(ServiceAPIManager.getInstance().getDailyAdsBlocked());
                    break;
                case 1:
                    updateBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked(Utils.getTimeLastWeek()));
                    break;
                case 2:
                    updateBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked(Utils.getTimeLastMonth()));
                    break;
                case 3:
                    updateBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked());
                    break;
            }
        } catch (Exception e) {
            LOG.error("Error updating statistics card", e);
        }
    }

    private void updateTopAppsCard() {
        topBlockAppsCard.updateStats();
    }

    @Override
    protected void onResume() {
        // Order: the survey check and the service wait start first, the certificate preference is
        // synced, an upgrade bar may appear, and then the cards are refreshed at once with
        // whatever the service returns now. If the service is not yet connected, the background
        // poll refreshes them a second time.
        super.onResume();
        checkSurveyEligibility();
        waitForServiceConnection();
        syncCertInstalledState();
        checkForUpgrade();

        refreshCards();
    }

    private void refreshCards() {
        updateVPNCard();
        updateTopAppsCard();
        updateStatisticsCard();
    }

    private void waitForServiceConnection() {
        // Polling runs only when a manager exists and reports not connected. It uses
        // THREAD_POOL_EXECUTOR, so the wait runs in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        if (ServiceAPIManager.getInstance() != null) {
            if (!ServiceAPIManager.getInstance().isConnected()) {
                // Poll in the background until the service is connected, then refresh the cards
                new AsyncTask<Void, Void, Void>() {
                    long startTime;
                    long endTime;
                    long duration;

                    @Override
                    protected void onPreExecute() {
                        // startTime is taken on the UI thread before the background work and
                        // endTime in onPostExecute, so duration covers the whole wait including
                        // scheduling; e.g. three unsuccessful polls give roughly 300 ms or more.
                        startTime = DateTime.now().getMillis();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Checks every 100 ms until isConnected returns true; an interrupt during
                        // the sleep is logged and the loop goes on.
                        while (!ServiceAPIManager.getInstance().isConnected()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                LOG.error("isConnected interrupted exception", e);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        endTime = DateTime.now().getMillis();
                        duration = (endTime - startTime);
                        LOG.debug("Service connection to UI took: " + duration);
                        AnalyticsLogger.logServiceConnectionUITime(duration);
                        // The activity may be finishing by the time the service connects; in that
                        // case the cards are left alone.
                        if (!isFinishing()) {
                            refreshCards();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                LOG.debug("Service connected to UI");
            }
        } else {
            LOG.error("ServiceAPIManager == null in MainActivity");
        }
    }

    private void syncCertInstalledState() {
        boolean storedCertInstalledPref = Z7Prefs.isCertInstalled(this);
        // Writes the preference and logs an analytics event only when the stored value differs
        // from the live check, so each change in certificate state is reported once.
        if (storedCertInstalledPref != Utils.isCertInstalled()) {
            Z7Prefs.setCertInstalled(this, Utils.isCertInstalled());
            AnalyticsLogger.logCertificateEvent(Utils.isCertInstalled());
        }
    }

    private void checkForUpgrade() {
        String newVersion = DownloaderService.fetchUpgradeAPKVersion(this);
        LOG.debug("New version string:" + newVersion);

        // A null version string means no upgrade is pending, and nothing is shown.
        if (newVersion != null) {
            showUpdatePrompt(newVersion);
        }
    }

    private void maybeShowInstallSurvey() {
        // Skipped for legacy users. The shown flag is written only after the dialog is actually
        // posted, so if the activity is finishing the survey stays eligible for the next enable.
        if (!Z7Prefs.getInstallSurveyDialogShown(this) && !legacyUser) {
            CheckBoxDialogFragment dialog = CheckBoxDialogFragment.newInstance(
                    getString(R.string.survey_dialog_title),
                    getString(R.string.survey_dialog_content),
                    getString(R.string.yes),
                    getString(R.string.no),
                    false, "I don't want to participate in any surveys.");
            if (!isFinishing()) {
                dialog.showAllowingStateLoss(getFragmentManager(), INSTALL_SURVEY_DIALOG);
                Z7Prefs.setInstallSurveyDialogShown(this, true);
            }
        }
    }

    /**
     * Legacy users are timed from the engine's upgrade time, others from the install time stored
     * in Z7Prefs; both feed the same 24-hour check.
     */
    private void checkSurveyEligibility() {
        if (!legacyUser) {
            long installTime = com.pelvitec.vpnui.util.Z7Prefs.getInstallTime(getApplicationContext());
            maybeShowOneDaySurvey(installTime);
        } else {
            long upgradeTime = OCEnginePrefs.getUpgradeTime();
            maybeShowOneDaySurvey(upgradeTime);
        }
    }

    private void maybeShowOneDaySurvey(long dateInMillis) {
        long elapsed = DateTime.now().getMillis() - dateInMillis;
        // toHours truncates, so 23 h 59 min counts as 23 and the survey waits, while exactly 24 h
        // passes. The survey also needs getShowSurveys, which the install survey's checkbox can
        // turn off, and it is shown at most once.
        long elapsedHours = TimeUnit.MILLISECONDS.toHours(elapsed);

        if (elapsedHours >= 24) {
            boolean daySurveyShown = Z7Prefs.getDaySurveyDialogShown(this);

            if (!daySurveyShown && Z7Prefs.getShowSurveys(this)) {
                GeneralDialogFragment oneDaySurveyDlgFragment = GeneralDialogFragment.newInstance(
                        getString(R.string.survey_dialog_title),
                        "Would you want to participate in one time survey?",
                        getString(R.string.yes),
                        getString(R.string.no)
                );

                if (!isFinishing()) {
                    oneDaySurveyDlgFragment.showAllowingStateLoss(getFragmentManager(), ONE_DAY_SURVEY_DIALOG);
                    Z7Prefs.setDaySurveyDialogShown(this, true);
                }
            }
        }
    }

    private void showConfirmDisableVpnDialog() {
        // The checkbox starts unchecked and shows the reminder string; ticking it is handled in
        // onCheckBoxClicked under the same tag.
        CheckBoxDialogFragment dialog = CheckBoxDialogFragment.newInstance(
                getString(R.string.disable_vpn_dialog_title),
                getString(R.string.disable_vpn_from_adclear_dialog_content),
                getString(R.string.yes),
                getString(R.string.no),
                false, getString(R.string.disable_vpn_from_adclear_dialog_reminder));
        if (!isFinishing()) {
            dialog.showAllowingStateLoss(getFragmentManager(), CONFIRM_DISABLE_DIALOG);
        }
    }

    @Override
    public void onPosBtnClicked(CheckBoxDialogFragment dialog) {
        // Confirm-disable yes turns the VPN off; install-survey yes opens the immediate survey URL
        // in an external browser.
        switch (dialog.getTag()) {
            case CONFIRM_DISABLE_DIALOG:
                AnalyticsLogger.logContentView(mClassname, mClassname, "Disable VPN from dialog");
                vpnHelper.disable();
                break;
            case INSTALL_SURVEY_DIALOG:
                AnalyticsLogger.logContentView(mClassname, mClassname, "Show install survey");
                openSurveyUrl(getString(R.string.url_immediate_survey));
                break;
            default:
                LOG.error("Unkown dialog tag: " + dialog.getTag());
        }
    }

    @Override
    public void onNegBtnClicked(CheckBoxDialogFragment dialog) {
        switch (dialog.getTag()) {
            case CONFIRM_DISABLE_DIALOG:
                // Sets the switch to the inverse of its current checked state. A switch left
                // unchecked by the user's toggle is set back to enabled, matching the VPN, which
                // was not disabled.
                vpnSwitchCard.setEnableSwitch(vpnSwitchCard.getChecked() ? false : true);
                break;
            case INSTALL_SURVEY_DIALOG:
                dialog.dismissAllowingStateLoss();
                break;
            default:
                LOG.error("Unknown dialog tag: " + dialog.getTag());
        }
    }

    @Override
    public void onCheckBoxClicked(CheckBoxDialogFragment dialog, boolean checked) {
        // The checkbox means 'do not show again'. For the disable warning, checked stores false
        // both in local preferences and in the service, so later switch-offs skip the dialog. For
        // the install survey, checked turns off surveys entirely, which also blocks the one-day
        // survey.
        switch (dialog.getTag()) {
            case CONFIRM_DISABLE_DIALOG:
                Z7Prefs.setDisabledFromAdclearOrNotificationBarWarningShow(Z7Shared.context, !checked);
                try {
                    ServiceAPIManager.getInstance().setDisabledFromAdclearOrNotificationBarWarningShow(checked ? false : true);
                } catch (Exception e) {
                    LOG.error("Failed");
                }
                break;
            case INSTALL_SURVEY_DIALOG:
                Z7Prefs.setShowSurveys(this, checked ? false : true);
                break;
            default:
                LOG.error("Unknown dialog tag: " + dialog.getTag());
        }
    }

    /**
     * Appends the device ID twice (as u and i) and the build number as a, e.g. device ID abc and
     * build 120 give url + '?u=abc&i=abc&a=120'. The base URL is expected to carry no query string
     * of its own.
     */
    private void openSurveyUrl(String url) {
        String userId = "";
        try {
            userId = ServiceAPIManager.getInstance().getDeviceId();
        } catch (Exception e) {
            LOG.error("Error in getDeviceId", e);
        }

        String fullUrl = url + "?u=" + userId + "&i=" + userId + "&a=" + getResources().getInteger(R.integer.build_version);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
        startActivity(i);
    }

    @Override
    protected void reportConnectionIssue() {
        // Implements the base class hook, keeping one AdBlockConnIssueReport per activity instance
        // and calling report(false) on it.
        if (connIssueReport == null) {
            connIssueReport = new AdBlockConnIssueReport(this);
        }
        connIssueReport.report(false);
    }

    private void installUpgradeApk() {
        // Points the package installer at asimov_upgrade.apk in the app's private files directory,
        // given as a file URI with the Android package-archive MIME type.
        File upgrdAPKFile = getFileStreamPath("asimov_upgrade.apk");

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(
                        Uri.parse("file:///" + upgrdAPKFile.getAbsolutePath()),
                        "application/vnd.android.package-archive"
                );
        startActivity(intent);
    }

    @Override
    public void onPosBtnClicked(GeneralDialogFragment dialog) {
        // VPN intro yes leads to the battery intro. Battery intro yes marks the intro complete
        // before enabling, so later switch-ons and launches take the direct-enable path.
        switch (dialog.getTag()) {
            case VPN_INTRO_DIALOG:
                showBatteryIntroDialog();
                break;
            case BATTERY_INTRO_DIALOG:
                //Enable VPN.
                Z7Prefs.setVPNIntroComplete(this, true);
                vpnHelper.enable();
                break;
            case ONE_DAY_SURVEY_DIALOG:
                openSurveyUrl(getString(R.string.url_one_day_survey));
                dialog.dismissAllowingStateLoss();
                break;
            default:
                LOG.error("Unknown dialog tag: " + dialog.getTag());
        }
    }

    @Override
    public void onNegBtnClicked(GeneralDialogFragment dialog) {
        // Declining either intro step stores the intro as incomplete and redraws the card so the
        // switch shows the VPN as still off. The next switch-on or launch shows the intro again.
        switch (dialog.getTag()) {
            case VPN_INTRO_DIALOG:
                //User does not want to enable VPN.
                Z7Prefs.setVPNIntroComplete(this, false);
                updateVPNCard();
                break;
            case BATTERY_INTRO_DIALOG:
                //User does not want to enable VPN.
                Z7Prefs.setVPNIntroComplete(this, false);
                updateVPNCard();
                break;
            case ONE_DAY_SURVEY_DIALOG:
                dialog.dismissAllowingStateLoss();
                break;
            default:
                LOG.error("Unknown dialog tag: " + dialog.getTag());
        }
    }

    private void showVpnIntroDialog() {
        GeneralDialogFragment dialog = GeneralDialogFragment.newInstance(
                getString(R.string.tutorial_vpn_title),
                getString(R.string.tutorial_vpn_content),
                getString(R.string.got_it_button),
                getString(R.string.btn_cancel));
        // Posted only while the activity is not finishing; the tag routes its buttons to the
        // VPN_INTRO_DIALOG cases of the GeneralDialogFragment callbacks.
        if (!isFinishing()) {
            dialog.showAllowingStateLoss(getFragmentManager(), VPN_INTRO_DIALOG);
        }
    }

    private void showBatteryIntroDialog() {
        GeneralDialogFragment dialog = GeneralDialogFragment.newInstance(
                getString(R.string.tutorial_battery_usage_title),
                getString(R.string.tutorial_battery_usage_content),
                getString(R.string.got_it_button),
                getString(R.string.btn_cancel));
        // Second step of the intro chain, reached only from the VPN intro's positive button; its
        // tag routes its buttons to the BATTERY_INTRO_DIALOG cases.
        if (!isFinishing()) {
            dialog.showAllowingStateLoss(getFragmentManager(), BATTERY_INTRO_DIALOG);
        }
    }

    // Seven taps on the navigation header within five seconds of each other unlock the advanced options
    private void countAdvancedOptionsTap() {
        // Logged on every header tap, including taps after the options are already unlocked.
        AnalyticsLogger.logContentView(mClassname, mClassname, "Enabled_Advanced_Options");
        if (advancedOptionsHidden) {
            LOG.finetrace("Counting hits");
            // Trace: on the first tap lastTapTime is -1, so the count resets to 0, becomes 1, and
            // the deadline is set to now plus 5 s. Each tap before the deadline adds one and
            // pushes the deadline 5 s further. A pause longer than 5 s resets the count on the
            // next tap.
            if (lastTapTime < System.currentTimeMillis())
                tapCount = 0;

            ++tapCount;
            lastTapTime = System.currentTimeMillis() + 5000;

            // Clamps the count at 7 and persists the unlock through Z7Prefs, so onCreate shows the
            // item on later launches. The drawer item is revealed now, and clearing
            // advancedOptionsHidden stops further counting.
            if (tapCount >= 7) {
                tapCount = 7;
                advancedOptionsHidden = false;
                showMessage(getString(R.string.advanced_options_enable), Snackbar.LENGTH_SHORT);
                Z7Prefs.EanbledViewLog(getApplicationContext());
                advancedOptionsItem = navigationView.getMenu().findItem(R.id.advanced_options);
                advancedOptionsItem.setVisible(true);
            }
        }
    }
}
