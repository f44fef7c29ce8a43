/*
 * Shows the app's package name, version and HTML release notes, and opens the privacy and terms
 * pages, the feedback report and other screens from labels and menu items. It also runs a manual
 * update check through broadcasts. Clicking the update button either broadcasts a force-update
 * request, shows a progress dialog and starts a one-minute timeout, or, once an upgrade file is
 * known, opens it in the package installer. ApkUpdateReceiver is registered in onResume and
 * removed in onPause, and it handles the three result broadcasts by closing the dialog, cancelling
 * the timeout and showing a snackbar. upgradeApkAvailable, set in onCreate or by the ready
 * broadcast, decides which of the two actions the button takes.
 */
package com.pelvitec.vpnui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.update.downloader.DownloaderService;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;

import java.io.File;

public class About extends BaseActivity {
    // Text views in the layout
    private TextView txtBuildNum;
    private TextView txtPackage;
    private TextView lblPrivacy;
    private TextView lblTerms;
    private TextView txtReleaseNotes;
    private TextView  linkGithubRelease;
    // Buttons in the layout
    private Button btnCheckUpdate;
    private Button feedbackButton;
    
    /**
     * Created anew by each showCheckingDialog call and set back to null on dismiss, so null means
     * no check is in progress.
     */
    private ProgressDialog updateProgressDialog;
    
    /**
     * Chooses the update button's action: false sends a check request, true installs the
     * downloaded file. Nothing in this class sets it back to false.
     */
    private boolean upgradeApkAvailable = false;

    /**
     * Non-null only between onResume and onPause; the null check in unregisterIntentReceiver keeps
     * the receiver from being unregistered twice.
     */
    private ApkUpdateReceiver apkUpdateReceiver = null;
    private Logger logger;
    
    /**
     * Bound to the looper of the thread that builds the activity, so the timeout task runs on that
     * thread and can touch the dialog.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Runs only if no result broadcast cancelled it first; it reuses the DOWNLOAD_FAILED message
     * so the user sees the failure text after the wait.
     */
    private Runnable updateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissCheckingDialog();
            showUpdateStatus("com.pelvitec.asimov.DOWNLOAD_FAILED");
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_about);
        logger = Logger.getLogger(About.class);
        logger.debug("onCreate");

        getToolbar(getString(R.string.about_adclear), true);

        btnCheckUpdate = (Button) findViewById(R.id.btn_check_update);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no known upgrade file, ask the update service by broadcast; whichever comes
                // first, a result broadcast or the timeout task, closes the dialog.
                if(!upgradeApkAvailable) {

                    AnalyticsLogger.logContentView(mClassname, mClassname, "click_to_check_upgrade_from_remote");
                    Intent intent = new Intent("com.pelvitec.asimov.USER_FORCE_UPDATE");
                    getApplicationContext().sendBroadcast(intent);

                    showCheckingDialog();
                    startUpdateTimeout();
                    
                    logger.debug("send user force update intent to get new version!");
                } else {
                    AnalyticsLogger.logContentView(mClassname, mClassname, "click_to_upgrade");

                    // Expects the downloaded package under this fixed name in the app's private
                    // files directory and hands it to the installer via ACTION_VIEW with the
                    // package-archive MIME type.
                    File apkFile = About.this.getFileStreamPath("asimov_upgrade.apk");
                    Intent upgradeIntent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.parse("file:///" + apkFile.getAbsolutePath()),
                                    "application/vnd.android.package-archive");
                    About.this.startActivity(upgradeIntent);
                }
            }
        });

        feedbackButton = (Button)findViewById(R.id.feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v) {
            instabugReport(true);
          }
        });

        linkGithubRelease = (TextView)findViewById(R.id.linkGithubRelease);
        linkGithubRelease.setOnClickListener(new TextView.OnClickListener()
        {
            public void onClick(View v)
            {
                logger.debug("GitHub releases link clicked");
                AnalyticsLogger.logContentView(mClassname, mClassname, "Viewing_Github_Release_Notes");
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://releases.example/notes")));
            }
        });
        lblPrivacy = (TextView) findViewById(R.id.lblPrivacy);
        lblPrivacy.setOnClickListener(new TextView.OnClickListener()
        {
            public void onClick(View v)
            {
                logger.debug("Privacy policy clicked");
                AnalyticsLogger.logContentView(mClassname, mClassname, "Viewing_Privacy_Policy");
                showWebview(getString(R.string.privacy), getString(R.string.url_privacy));
            }
        });

        lblTerms = (TextView) findViewById(R.id.lblTerms);
        lblTerms.setOnClickListener(new TextView.OnClickListener()
        {
            public void onClick(View v) {
                logger.debug("Terms of service clicked");
                AnalyticsLogger.logContentView(mClassname, mClassname, "Viewing_Terms_Of_Service");
                showWebview(getString(R.string.terms), getString(R.string.url_terms));
            }
        });
        txtReleaseNotes = (TextView) findViewById(R.id.txtReleaseNotes);
        txtBuildNum = (TextView) findViewById(R.id.txtBuildNum);
        txtPackage = (TextView) findViewById(R.id.txtPackage);
        
        String clientId = getApplicationContext().getPackageName();
        txtPackage.setText(getString(R.string.package_label) + clientId);
        // Get build info
        try {
            logger.debug("Getting build information");
            // Version name comes from PackageManager; any failure is only logged, so the build
            // label keeps its layout text.
            String buildVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            txtBuildNum.setText(getString(R.string.version_label) + " " + buildVersion);
        } catch (Exception e) {
            logger.error("Error getting build information :" + e);
        }

        writeReleaseNotes();

        // A non-null version string means an upgrade was already downloaded, so the button starts
        // in install mode without waiting for a broadcast.
        String apkVersionString = DownloaderService.fetchUpgradeAPKVersion(this);
        if (apkVersionString != null) {
            upgradeApkAvailable = true;
            btnCheckUpdate.setText(R.string.btn_text_find_new_version);
        }
    }

    @Override
    protected void onPause() {
        // If a check is still running when the screen pauses, its dialog and timeout are cleared
        // here, and any later result broadcast is missed because the receiver is already gone.
        unregisterIntentReceiver();

        if (isCheckingDialogShowing()) {
            dismissCheckingDialog();
            cancelUpdateTimeout();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registered on every resume, so result broadcasts are handled only while this screen is
        // in the foreground.
        setupIntentReceiver();
        super.onResume();
    }

    
    private void writeReleaseNotes() {
        logger.finetrace("writeReleaseNotes");

        StringBuilder sbReleaseNotes = new StringBuilder();
        // The resource string holds HTML markup, which Html.fromHtml turns into styled text.
        sbReleaseNotes.append(getResources().getString(R.string.release_notes));

        txtReleaseNotes.setText(Html.fromHtml(sbReleaseNotes.toString()));
    }

    
    private void setupIntentReceiver() {
        logger.debug("setupIntentReceiver");
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvitec.asimov.NEW_APK_READY");
        intentFilter.addAction("com.pelvitec.asimov.NO_APK_UPDATE");
        intentFilter.addAction("com.pelvitec.asimov.DOWNLOAD_FAILED");
        
        apkUpdateReceiver = new ApkUpdateReceiver();
        registerReceiver(apkUpdateReceiver, intentFilter);
    }

    private void unregisterIntentReceiver() {
        logger.debug("unregisterIntentReceiver");
        if (apkUpdateReceiver != null) {
            unregisterReceiver(apkUpdateReceiver);
            apkUpdateReceiver = null;
        }
    }
    
    private void showCheckingDialog() {
        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setMessage(getString(R.string.checking_update));
        updateProgressDialog.show();
    }
    
    private boolean isCheckingDialogShowing() {
        return updateProgressDialog == null ? false : updateProgressDialog.isShowing();
    }
    
    private void dismissCheckingDialog() {
        if (updateProgressDialog != null) {
            updateProgressDialog.dismiss();
            updateProgressDialog = null;
        }
    }
    
    private void startUpdateTimeout() {
        // 60 * 1000 = 60000 ms, one minute before the check counts as failed.
        timeoutHandler.postDelayed(updateTimeoutTask, 60 * 1000);
    }
    
    private void cancelUpdateTimeout() {
        // Removes any pending post of the task; does nothing if it has already run.
        timeoutHandler.removeCallbacks(updateTimeoutTask);
    }
    
    private void showUpdateStatus(String action) {
        // Zero stands for no message: NEW_APK_READY has no case, so that result only changes the
        // button text.
        int strResId = 0;
        switch(action) {
            case "com.pelvitec.asimov.NO_APK_UPDATE":
                strResId = R.string.has_new_version;
                break;
            
            case "com.pelvitec.asimov.DOWNLOAD_FAILED":
                strResId = R.string.update_check_failed;
                break;
        }
        
        if (strResId != 0) {
            showMessage(this.getResources().getString(strResId), Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.send_feedback:
            instabugReport(true);
            break;
        case R.id.terms_of_service:
            showWebview(getString(R.string.terms), getString(R.string.url_terms));
            break;
        case R.id.help_and_feedback:
            Intent intent = new Intent(this, FAQ.class);
            startActivity(intent);
            break;
        case R.id.check_update:

            // Reuses the button's click handler, so the menu item behaves the same in both modes.
            btnCheckUpdate.callOnClick();

            break;
        case R.id.version_info:
            createVersionInfoDialog();
            break;
        case R.id.privacy_policy:
            showWebview(getString(R.string.privacy), getString(R.string.url_privacy));
            break;
        // Falls into default, which only breaks.
        case R.id.legal_information:
            startActivity(new Intent(this, LegalInformation.class));
        default:
            break;
        }

        // Called for every item, handled or not, and its result is what this method returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class, so it reads and writes the activity's button, flag, dialog and timeout
     * directly.
     */
    public class ApkUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("received external message:" + intent.getAction());

            if (intent.getAction().equals("com.pelvitec.asimov.NEW_APK_READY")) {
                logger.debug("get new apk ready mssage!");

                btnCheckUpdate.setText(R.string.btn_text_find_new_version);
                upgradeApkAvailable = true;

                // The dialog may not be showing when the broadcast comes from an update this
                // screen did not start; then only the button and flag change.
                if (isCheckingDialogShowing()) {
                    dismissCheckingDialog();
                    cancelUpdateTimeout();
                }
            } else if (intent.getAction().equals("com.pelvitec.asimov.NO_APK_UPDATE")) {
                if (isCheckingDialogShowing()) {
                    dismissCheckingDialog();
                    cancelUpdateTimeout();
                }
            } else if (intent.getAction().equals("com.pelvitec.asimov.DOWNLOAD_FAILED")) {
                if (isCheckingDialogShowing()) {
                    dismissCheckingDialog();
                    cancelUpdateTimeout();
                }
            }
            
            // Called for every action; showUpdateStatus picks the message, if any.
            showUpdateStatus(intent.getAction());
        }
    };


}
