/*
 * Guides the user through putting the app's CA certificate into the system trust store, or taking
 * it out. onCreate asks ServiceAPIManager whether a valid CA is installed, then builds either the
 * remove screen or the install screen with its cards and one shared button. To install, the button
 * starts the system installer with request code 1, and onActivityResult records the result. It
 * then chains on to an engine restart dialog, a Firefox certificate dialog, or MainActivity. To
 * remove, the button opens security settings, and onResume calls checkCertRemoved once the key
 * store broadcast has arrived. The request, storage and handled flags are shared across these
 * callbacks, so a finished install or removal is not processed twice.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.instabug.library.Instabug;
import com.instabug.library.user.UserEventParam;
import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.util.OCServiceConnectionListener;
import com.pelvitec.util.Utils;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.OCDeviceAdminUtil;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.cards.HTTPSExpandCard;
import com.pelvitec.vpnui.views.cards.HTTPSWarningCard;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;

import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.view.CardViewNative;

public class ManageCertificate extends SettingsBaseActivity implements GeneralDialogFragment.OnDialogFragmentClickListener {

    /**
     * Static, so every instance of this activity sees the same value. It is set when the user
     * opens the Firefox FAQ, read by onResume to replay the install result, and cleared by
     * handleFirefoxCert when it moves on.
     */
    public static boolean isFirefoxCertInstalled = false;
    private String screenName;
    /**
     * Holds the Firefox dialog while it is pending. launchNextActivity does nothing while this is
     * non-null, so the dialog's buttons must clear it before leaving the screen.
     */
    private GeneralDialogFragment dialogFragment;
    private Button certButton;
    private ScrollView scrollView;
    /**
     * Becomes true after the KeyChain broadcast. Before JellyBean it starts out true because that
     * broadcast does not exist there.
     */
    private boolean storageChanged = false;
    /**
     * Only records that the system key store changed. onResume and checkCertRemoved need this
     * before they treat an install or removal as finished.
     */
    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (KeyChain.ACTION_STORAGE_CHANGED.equals(intent.getAction())) {
                LOG.debug("received ACTION_STORAGE_CHANGED");
                storageChanged = true;
            }
        }
    };
    /**
     * Set by the remove and install buttons so onResume knows which check to run when the user
     * returns. Removal is checked first if both are set.
     */
    private boolean removeRequested = false;
    private boolean installRequested = false;
    private Handler backgroundHandler = null;
    private OCDeviceAdminUtil deviceAdminUtil = null;
    private boolean screenLockResetPending = false;
    private boolean screenLockResetDone = false;
    /**
     * Set once a successful install has been recorded. It stops a second pass through
     * onActivityResult, either the system result or the replay from onResume, from repeating the
     * preference write and the analytics.
     */
    private boolean certInstallHandled = false;
    /**
     * Set before the removal check runs, so repeated resumes do not repeat it. It is reset when
     * the check throws, so the next resume tries again.
     */
    private boolean certRemoveHandled = false;
    /**
     * Spinner shown during the engine restart. When it is null, none is showing, and the
     * onConnected callback skips launching.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Comes from the "backPressToMain" intent extra and changes what Back and Up do.
     */
    private boolean backToMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter storageFilter = new IntentFilter();
        if (Utils.isJellyBeanAndAbove()) {
            // Prior to JellyBean, then KeyChain.ACTION_STORAGE_CHANGED does not exist
            storageFilter.addAction(KeyChain.ACTION_STORAGE_CHANGED);
            registerReceiver(storageReceiver, storageFilter);
        } else {
            // With no broadcast to wait for, the onResume checks depend only on whether the
            // certificate is present.
            storageChanged = true;
        }

        setContentView(R.layout.activity_install_certificate);
        getToolbar(getInstallCertToolbarTitle(), true);

        screenName = getApplicationContext().getClass().getSimpleName();

        hideNavigationBar();

        scrollView = (ScrollView) findViewById(com.pelvitec.util.R.id.scrollView);

        certButton = (Button) findViewById(R.id.modifyCertButton);
        try {
            // Remove mode needs a CA that is both installed and valid. An installed but invalid CA
            // gets the install screen plus the warning card.
            if (ServiceAPIManager.getInstance().isCACertInstalled() && !ServiceAPIManager.getInstance().isCACertInvalid()) {
                setUpRemoveCards();
                setUpRemoveButton();
            } else {
                setUpInstallCards();
                setUpInstallButton();
                setUpWarningCard();
            }
        } catch (Exception ex) {
            LOG.error(ex.toString());
        }
        backgroundHandler = new Handler(Utils.getSharedBlockHandlerThread().getLooper());

        backToMain = getIntent().getBooleanExtra("backPressToMain", false);
    }

    @Override
    public void onBackPressed() {
        LOG.debug("backPressToMain: " + backToMain);
        // NEW_TASK together with CLEAR_TASK discards the current task, this screen included, and
        // makes MainActivity its new root. Back then cannot return to whatever opened this screen.
        if (backToMain) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through onBackPressed so the backToMain rule applies to it as well.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the system security settings so the user can remove the certificate.
     */
    public void setUpRemoveButton() {

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentView(screenName, screenName, "On Remove Cert button press");
                Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                // Set before leaving for settings so that onResume, on return, runs
                // checkCertRemoved.
                removeRequested = true;
                startActivity(intent);
            }
        };
        if (certButton != null) {
            certButton.setOnClickListener(listener);
            certButton.setText(getString(R.string.remove_trusted_certificate));
        }
    }

    /**
     * Starts the certificate install when the device has a secure lock screen, otherwise asks for one.
     */
    public void setUpInstallButton() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentView(screenName, screenName, "On Install Cert button press");
                // Set even when the lock dialog appears instead, so onResume checks the install
                // state after any return.
                installRequested = true;

                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Marshmallow and above use isDeviceSecure, JellyBean to Lollipop use
                // isKeyguardSecure, and older releases always show the lock dialog. A secure
                // device goes straight to the installer.
                if (Utils.isMarshmallowAndAbove()) {
                    Boolean isPhoneSecure = km.isDeviceSecure();
                    LOG.debug("isDeviceSecure: " + isPhoneSecure);
                    if (isPhoneSecure) {
                        installCA();
                    } else {
                        showScreenLockDialog();
                    }
                } else if (Utils.isJellyBeanAndAbove()) {
                    Boolean secure = km.isKeyguardSecure();
                    LOG.debug("isKeyguardSecure: " + secure);
                    if (secure) {
                        installCA();
                    } else {
                        showScreenLockDialog();
                    }
                } else {
                    showScreenLockDialog();
                }
            }
        };

        if (certButton != null) {
            certButton.setOnClickListener(listener);
            certButton.setText(getString(R.string.install_trusted_certificate));
        }
    }

    /**
     * Builds an expandable card from a title, a text and a drawable id, with the expand string as
     * the expanded area's title, and shows it in the view viewID. viewID must name a
     * CardViewNative in the current layout, because findViewById returning null would fail at
     * setVisibility.
     */
    public void initializeCard (String title, String text, String expand, int id, int viewID) {
        HTTPSExpandCard card = new HTTPSExpandCard(this, title, text, id, scrollView);
        // Add expand area
        CardExpand cardExpand = new CardExpand(this);
        cardExpand.setTitle(expand);
        card.addCardExpand(cardExpand);

        // Set the card to the card view
        CardViewNative cardView = (CardViewNative) findViewById(viewID);
        cardView.setVisibility(View.VISIBLE);
        cardView.setCard(card);
    }

    /**
     * Only the install screen calls this.
     */
    public void setUpWarningCard() {
        HTTPSWarningCard card = new HTTPSWarningCard(this,
                getString(R.string.attention),
                getString(R.string.cert_warning_card),
                R.drawable.ic_error_outline_black_24dp);

        // Set the card to the card view
        CardViewNative cardView = (CardViewNative) findViewById(R.id.card_warning);
        cardView.setCard(card);
        cardView.setVisibility(View.VISIBLE);
    }

    /**
     * The install screen fills card1 and card2. The remove screen fills only card1, so card2 stays
     * as the layout defines it.
     */
    public void setUpInstallCards() {


        // Card #0 (screenlock)
        initializeCard(getString(R.string.screenlock_card),
                getString(R.string.screenlock_card_description),
                getString(R.string.screenlock_card_expand),
                R.drawable.ic_phonelink_lock_black_24dp, R.id.card1);


        // Card #1 (system warnings)
        initializeCard(getString(R.string.system_warnings_card),
                getString(R.string.system_warnings_card_description),
                getString(R.string.system_warnings_card_expand),
                R.drawable.ic_warning_black_24dp, R.id.card2);
    }

    public void setUpRemoveCards() {

        // Card #0 (remove)
        initializeCard(getString(R.string.remove_screen_lock),
                getString(R.string.remove_screenlock_card_description),
                getString(R.string.remove_screenlock_card_expand),
                R.drawable.ic_phonelink_lock_black_24dp, R.id.card1);
    }

    @Override
    protected void onResume(){
        super.onResume();
        LOG.debug("onResume");

        hideNavigationBar();
        try {
            ServiceAPIManager.getInstance().reloadAcceptedIssuers();
        } catch (Exception ex) {
            LOG.error(ex);
        }

        // The install check runs only when no removal was requested.
        if (removeRequested) {
            checkCertRemoved();
        } else if(installRequested) {
            // Example before Nougat, with Firefox blocked: the user returns from the FAQ, so
            // isFirefoxCertInstalled is true. The replay skips the already handled block and
            // reaches handleFirefoxCert, which clears the flag and launches MainActivity.
            if (isCertInstalled() && storageChanged && (!certInstallHandled || isFirefoxCertInstalled)) {
                // Replays a successful installer result. certInstallHandled keeps this from
                // repeating work or follow-up already done in onActivityResult, except on return
                // from the Firefox FAQ, where the follow-up moves on.
                onActivityResult(1, Activity.RESULT_OK, null);
            }
        }
    }

    /**
     * Opens MainActivity and finishes this screen, unless the Firefox dialog is still pending. The
     * install and removal paths both end here.
     */
    private void launchNextActivity() {
        LOG.finetrace("launchNextActivity");
        AnalyticsLogger.logContentView(screenName, screenName, "Cert_Installed");
        if (dialogFragment == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        hideNavigationBar();
        // Request code 1 is the certificate installer. Code 3 checks the CA again, and code 0 is
        // only logged.
        switch (requestCode) {
            case 0:
                LOG.debug("result is " + resultCode + " data is " + data);
                break;

            // Result of the certificate install intent
            case 1:
                // The !certInstallHandled guard makes a replayed RESULT_OK skip this recording
                // step.
                if (resultCode == Activity.RESULT_OK && !certInstallHandled) {
                    AnalyticsLogger.logContentView(screenName, screenName, "Dialog_OK_Clicked");
                    if (screenLockResetPending) {
                        LOG.info("=====RESETING screenlock now");
                        deviceAdminUtil.resetLockScreen();
                        screenLockResetPending = false;
                        screenLockResetDone = false;
                    }

                    // Persists the install so other screens can read it.
                    Z7Prefs.setCertInstalled(getApplicationContext(), true);
                    AnalyticsLogger.logCertificateEvent(true);
                    Instabug.logUserEvent("CERTIFICATE_EVENT", new UserEventParam().setKey("CERT_INSTALLED").setValue("true"));

                    //reload the accepted issuers in case a cert was installed
                    try {
                        ServiceAPIManager.getInstance().reloadAcceptedIssuers();
                    } catch (Exception ex) {
                        LOG.error("Error in reloadAcceptedIssuers()", ex);
                    }
                    // Set only after the issuer reload, so any later replay skips straight to the
                    // follow-up.
                    certInstallHandled = true;
                    LOG.debug("install certificate successful.");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    AnalyticsLogger.logContentView(screenName, screenName, "AdBlockInstallCertificate_Dialog_Cancel_Clicked");
                }

                // The service's root CA status is refreshed for every result, cancel included:
                // true only when the CA is installed and valid.
                try {
                    if (ServiceAPIManager.getInstance().isCACertInstalled() && !ServiceAPIManager.getInstance().isCACertInvalid()) {
                        ServiceAPIManager.getInstance().setOCRootCAStatus(true);
                    } else {
                        ServiceAPIManager.getInstance().setOCRootCAStatus(false);
                    }
                } catch (Exception ex) {
                    LOG.error("Error in setOCRootCAStatus()", ex);
                }
                // The follow-up runs only after a success has been recorded, now or earlier.
                // Nougat and above get the restart dialog, which itself ends in handleFirefoxCert.
                // Otherwise the Firefox step runs, or else the app goes straight to the main
                // screen.
                if (certInstallHandled) {
                    if (Utils.isNougatAndAbove()) {
                        showEngineRestartDialog();
                    } else if (com.pelvitec.vpnui.util.Utils.isFirefoxBlocked(ManageCertificate.this)) {
                        handleFirefoxCert();

                    } else {
                        launchNextActivity();
                    }
                }
                break;
            case 3:
                // On OK, an invalid CA raises the reinstall notification. Otherwise message 2 is
                // sent to backgroundHandler.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (ServiceAPIManager.getInstance().isCACertInvalid()) {
                            showOCCAInvalidNotification();
                        } else {
                            backgroundHandler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        if (Logger.isError()) {
                            LOG.error("Found exception when checking CA", e);
                        }
                    }
                }
                break;
            default:
                LOG.debug("Unhandled result code: " + resultCode);
        }
    }

    private void checkCertRemoved(){
        // Waits until the key store broadcast has been seen, because until then the certificate
        // may not have been removed yet.
        if (storageChanged && !certRemoveHandled) {
            try {
                certRemoveHandled = true;
                if (!isCertInstalled()) {
                    //We actually removed the cert!
                    LOG.debug("Attempt to remove certificate");
                    AnalyticsLogger.logContentView(screenName, screenName, "Cert_Remove_OK");

                    Instabug.logUserEvent("CERTIFICATE_EVENT", new UserEventParam().setKey("CERT_INSTALLED").setValue("false"));
                    AnalyticsLogger.logCertificateEvent(false);
                    Z7Prefs.setCertInstalled(getApplicationContext(), false);
                    if (ServiceAPIManager.getInstance().isCACertInstalled() && !ServiceAPIManager.getInstance().isCACertInvalid()) {
                        ServiceAPIManager.getInstance().setOCRootCAStatus(true);
                    } else {
                        ServiceAPIManager.getInstance().setOCRootCAStatus(false);
                    }
                    LOG.debug("uninstall certificate successful.");
                    launchNextActivity();
                }

            } catch (Exception ex) {
                certRemoveHandled = false;
                LOG.error("Error in setOCRootCAStatus()", ex);
            }
        }
    }

    /**
     * Shows a reminder snackbar, then starts the installer with request code 1 so the result
     * reaches onActivityResult. A null intent is only logged, and nothing opens.
     */
    private void installCA() {
        showMessage(getString(R.string.install_certificate_reminder), Snackbar.LENGTH_LONG);
        try {
            AnalyticsLogger.logContentView(screenName, screenName, "Install_Cert_To_System");
            Intent  intent = ServiceAPIManager.getInstance().getInstallCAIntent();
            LOG.info("install CA return " + intent);
            if (intent == null) {
                AnalyticsLogger.logContentView(screenName, screenName, "Ca_Intent_Null");
            }else {
                startActivityForResult(intent, 1);
            }
        } catch (Exception ex) {
            LOG.error("Error in Install CA", ex);
        }
    }

    private void showScreenLockDialog() {
        // The "screenLockDialog" tag is what routes this dialog's buttons in onPosBtnClicked and
        // onNegBtnClicked.
        GeneralDialogFragment .newInstance(getString(R.string.dialog_title_setup_screen_lock), getString(R.string.dialog_msg_setup_screen_lock),
                getString(R.string.yes), getString(R.string.no)).showAllowingStateLoss(getFragmentManager(), "screenLockDialog");
    }

    @Override
    public void onPosBtnClicked(GeneralDialogFragment dialog) {

        // Buttons are dispatched by fragment tag. Any other tag does nothing.
        switch (dialog.getTag()) {
            case "firefoxCertDialog":
                // Set before the FAQ opens, so the next onResume replays the install result and
                // handleFirefoxCert then moves on to the main screen.
                isFirefoxCertInstalled = true;
                Intent intent = new Intent(this, FAQItem.class);
                intent.putExtra("RESOURCE_ID", R.layout.faq_firefox_cert);
                startActivity(intent);
                dialog.dismissAllowingStateLoss();
                // Cleared so a later launchNextActivity is no longer blocked.
                dialogFragment = null;
                break;
            case "screenLockDialog":
                LOG.info("==== User wants to keep screen lock");
                showMessage("Positive button clicked", Snackbar.LENGTH_SHORT);
                // The positive answer goes to the installer without checking the lock screen
                // again.
                installCA();
        }
    }

    @Override
    public void onNegBtnClicked(GeneralDialogFragment dialog) {
        switch (dialog.getTag()) {
            case "firefoxCertDialog":
                dialog.dismissAllowingStateLoss();
                dialogFragment = null;
                // Declining skips the Firefox step and leaves for the main screen.
                launchNextActivity();
                break;
            case "screenLockDialog":
                // Declining leaves the user on this screen with nothing installed.
                showMessage("Advanced protection not enabled...", Snackbar.LENGTH_SHORT);
        }
    }


    /**
     * Posts an ongoing notification whose tap opens this screen on top of its parent stack. Auto
     * cancel removes the notification once it is tapped.
     */
    public void showOCCAInvalidNotification() {

        AnalyticsLogger.logContentView(screenName, screenName, "Show_Invalid_CA_Notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle(getResources().getString(R.string.ca_reinstall_notify_title));
        builder.setContentText(getResources().getString(R.string.ca_reinstall_notify_msg));
        builder.setTicker(getResources().getString(R.string.ca_reinstall_notify_title));

        Intent notifyIntent = new Intent(getApplicationContext(), ManageCertificate.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(ManageCertificate.class);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        builder.setSmallIcon(R.drawable.logo);
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        builder.setOngoing(true);
        builder.setAutoCancel(true);


        Notification n = builder.build();

        // Because the id is fixed, a second call replaces the earlier notification instead of
        // adding another.
        final int id = 124;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, n);
    }


    /**
     * Asks the user to restart the engine service.
     */
    private void showEngineRestartDialog() {
        // Not cancelable, so the user must pick a button. Both buttons end in handleFirefoxCert.
        AlertDialog.Builder requestRestartDialog = new AlertDialog.Builder(this);
        requestRestartDialog.setMessage(R.string.engine_restart_dialog_message);
        requestRestartDialog.setTitle(R.string.engine_restart_dialog_title);
        requestRestartDialog.setCancelable(false);
        requestRestartDialog.setPositiveButton(R.string.button_restart, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The spinner is shown before the restart so onConnected finds progressDialog set
                // and can dismiss it.
                showRestartProgress();
                try {
                    ServiceAPIManager.getInstance().restartEngineService(new OCServiceConnectionListener() {
                        public void onConnected() {
                            // The dialog is dismissed on the UI thread. If the user already
                            // cancelled the spinner, progressDialog is null and no second launch
                            // happens.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        dismissProgressAndLaunch();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception ex) {
                    // Restart failures are ignored
                }
                dialog.dismiss();
                // Runs straight away, without waiting for the restart. If it shows the Firefox
                // dialog, the set dialogFragment turns the later launch from onConnected into a
                // no-op.
                handleFirefoxCert();
            }
        });
        requestRestartDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleFirefoxCert();
                    }
        });

        requestRestartDialog.show();
    }

    private void showRestartProgress() {
        // Any earlier spinner is dismissed before the field is replaced, so it is not left
        // showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.engine_restart_progress_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the spinner leaves without waiting for the engine to reconnect.
                dismissProgressAndLaunch();
            }
        });
        progressDialog.show();
    }

    private void dismissProgressAndLaunch() {
        if (progressDialog != null ) {
            progressDialog.dismiss();
            // Cleared so the onConnected callback does not launch again.
            progressDialog = null;
        }
        launchNextActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.finetrace("onDestroy");
        // The receiver is only registered on JellyBean and above
        if (Utils.isJellyBeanAndAbove()) {
            this.unregisterReceiver(storageReceiver);
        }
    }

    /**
     * If the user has not been through the FAQ and Firefox is blocked, this shows the install
     * dialog. If the user is back from the FAQ, it clears the flag and leaves for the main screen.
     */
    private void handleFirefoxCert() {
        if (!isFirefoxCertInstalled) {
            if (com.pelvitec.vpnui.util.Utils.isFirefoxBlocked(this)) {
                dialogFragment = GeneralDialogFragment.newInstance(getString(R.string.pref_title_install_browser_certificate), getString(R.string.pref_summary_install_browser_certificate),
                        getString(R.string.install), getString(R.string.cancel), false);
                // The dialog is not shown while the activity is finishing.
                if (!isFinishing()) {
                    dialogFragment.showAllowingStateLoss(getFragmentManager(), "firefoxCertDialog");
                }
            }
        } else {
            isFirefoxCertInstalled = false;
            launchNextActivity();
        }
    }
}
