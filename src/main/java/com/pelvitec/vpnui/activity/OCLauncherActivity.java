/*
 * Launch screen that waits for the engine service, then opens the right first screen. It shows a
 * splash only while the VPN is off, and switches off two privacy preferences on every creation. A
 * background task polls ServiceAPIManager every 100 ms until it reports connected. A one-time
 * analysis then marks apps that have ad networks as ad-blocked, and the app moves to MainActivity
 * or Onboarding. That move is immediate with the VPN on and comes after 3 seconds otherwise,
 * through a delayed handler post that onDestroy cancels.
 */
package com.pelvitec.vpnui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Exceptions;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;

public class OCLauncherActivity extends BaseFullScreen {

    private static final Logger logger = Logger.getLogger(OCLauncherActivity.class);
    private ImageView splashIcon;
    private ImageView splashTitle;

    Handler handler = new Handler();
    Runnable moveToNextRunnable = new Runnable() {
        @Override
        public void run() {
            moveToNextActivity();
            // Removes any other pending copies of this runnable.
            handler.removeCallbacks(moveToNextRunnable);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // With the VPN enabled, no layout is set and both image fields stay null, which is why
        // onDestroy checks them.
        if (!Utils.isVPNEnabled()) {
            setContentView(R.layout.activity_launch_splash);
            splashIcon = (ImageView)findViewById(R.id.imageView);
            splashIcon.setVisibility(View.VISIBLE);
            splashTitle = (ImageView)findViewById(R.id.splash_title);
            splashTitle.setVisibility(View.VISIBLE);
        }
        logger.debug("OnCreate");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        logger.debug("Turn off Privacy Notification");
        // Both settings are written false each time this activity is created.
        editor.putBoolean(getResources().getString(com.pelvitec.proxy.R.string.key_privacy_notification_setting), false);
        logger.debug("Turn off Tracker Blocking");
        editor.putBoolean(getResources().getString(R.string.oc_privacy_setting), false);

        // commit writes synchronously, so the values are stored before the background work starts.
        editor.commit();
        // Only defined here. The connection task starts it later, and only while the apps-analyzed
        // preference is still false.
        final AsyncTask<Void, Void, Void> analyzeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                boolean go = true;
                // EngineNotReady retries at once, with no pause between tries. Any other exception
                // ends the loop. Apps without ad networks keep their current setting.
                do {
                    logger.debug("Try analyze apps");
                    try {
                        for (SSLAppInfo app : ServiceAPIManager.getInstance().getAllSslApps()) {
                            if (ServiceAPIManager.getInstance().getAdNetworks(app.appName) != null &&
                                    (ServiceAPIManager.getInstance().getAdNetworks(app.appName)).size() > 0) {
                                ServiceAPIManager.getInstance().setAppAdBlocked(app.appName, true);
                                logger.finetrace("Setting app true: " + app.appName);
                            } else {
                                logger.finetrace("Setting app false: " + app.appName);
                            }
                        }
                        go = false;
                    } catch (Exceptions.EngineNotReady enr) {
                        // Engine not ready yet, try again
                        logger.finetrace(enr.getMessage());
                    } catch (Exception ex) {
                        logger.error(ex);
                        go = false;
                    }
                } while (go);
                return null;
            }

            protected void onPostExecute(Void unused) {
                // Marks the analysis as done even when the loop ended on an error, so it is not
                // started again on later launches.
                Z7Prefs.setAppsAnalyzed(Z7Shared.context, true);
            }
        };

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                logger.debug("doInBackground()");
                try {
                    // Waiting on this activity's monitor needs the synchronized block and gives a
                    // 100 ms poll. An interrupt is only logged and the loop goes on, but an
                    // exception from isConnected ends the wait and continues anyway.
                    while (!ServiceAPIManager.getInstance().isConnected()) {
                        synchronized (OCLauncherActivity.this) {
                            try {
                                OCLauncherActivity.this.wait(100);
                            } catch (InterruptedException e) {
                                AnalyticsLogger.logCrashlyticsException(e);
                                if (Logger.isError()) {
                                    logger.error("isConnected interrruped exception");
                                }
                            }
                        }
                    }

                } catch (Exception e) {

                    AnalyticsLogger.logCrashlyticsException(e);
                    logger.warn("isConnected exception", e);
                }

                return null;
            }

            protected void onPostExecute(Void unused) {
                logger.debug("onPostExecute()");

                // Check if apps have been analyzed for ad networks
                if (!Z7Prefs.getAppsAnalyzed(Z7Shared.context)) {
                    // The thread pool lets the analysis run alongside other AsyncTasks instead of
                    // queuing behind them on the serial executor.
                    analyzeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // No splash was set up when the VPN is enabled, so there is nothing to keep on
                // screen.
                if (Utils.isVPNEnabled()) {
                    moveToNextActivity();
                } else {
                    // Keep the splash screen visible for a while
                    handler.postDelayed(moveToNextRunnable, 3000);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
        // A splash left before its delay ends opens no next screen.
        handler.removeCallbacks(moveToNextRunnable);

        if (splashTitle != null) {
            // Clears the images so their bitmaps can be released with the activity.
            splashTitle.setImageBitmap(null);
        }
        if (splashIcon != null) {
            splashIcon.setImageBitmap(null);
        }
    }

    private void moveToNextActivity() {
        logger.debug("moveToNextActivity()");
        Context context = getApplicationContext();
        Intent intent = new Intent();
        // The onboarding flag picks the destination. finish drops this screen so Back cannot
        // return to it.
        if (Z7Prefs.getOnboardingShown(context)) {
            intent.setClass(context, MainActivity.class);
        } else {
            intent.setClass(context, Onboarding.class);
        }
        startActivity(intent);
        finish();
    }
}
