/*
 * Runs the uninstall screen, where two cards lead to an FAQ activity and a support prompt and the
 * uninstall button starts a staged sequence. A click calls uninstallSelf on the device admin
 * helper, reports the uninstall to the service, and disables the VPN. It then opens a survey URL
 * in a browser or an in-app web view and posts uninstallRunnable to run 30 seconds later. That
 * runnable opens the system uninstall screen for the package, and onDestroy removes it from the
 * Handler.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;
import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Utils;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.OCDeviceAdminUtil;
import com.pelvitec.vpnui.views.cards.CardButton;
import com.thefinestartist.finestwebview.FinestWebView;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.concurrent.TimeUnit;

public class UninstallActivity extends SettingsBaseActivity implements CardButton.OnButtonClicked{

    /**
     * Holds the delayed uninstall post; onDestroy removes the callback and then sets this to null.
     */
    private Handler handler = new Handler();

    private static String urlKey = "url";
    private static String titleKey = "title";

    private String className;
    private OCDeviceAdminUtil deviceAdminUtil;


    private Runnable uninstallRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri
                    .parse("package:com.pelvitec.adclear")));

            // On Lollipop and later, the blocked state is checked after the uninstall intent has
            // been started, so a block is only logged and sent to analytics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  &&
                    deviceAdminUtil.isUninstallBlocked()) {
                LOG.error("Uninstall blocked by device admin");
                AnalyticsLogger.logContentView(className, className, "Uninstall_Blocked");
            }

            // Also drops any other pending post of this same runnable, for example one queued by a
            // second button click.
            handler.removeCallbacks(uninstallRunnable);
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall);
        className = this.getClass().getSimpleName();
        getToolbar(getString(R.string.uninstall_adclear), true);
        deviceAdminUtil = new OCDeviceAdminUtil(this);
        // The last argument is the id that onButtonClicked switches on.
        CardButton cardFAQ = new CardButton(this,
                getString(R.string.faq_title),
                getString(R.string.faq_description),
                ContextCompat.getDrawable(this, R.drawable.ic_help_black_24dp),
                getString(R.string.view_faq),
                this, "cardFAQ");

        CardViewNative cardView = (CardViewNative) findViewById(R.id.card_faq);
        cardView.setCard(cardFAQ);


        CardButton cardContact = new CardButton(this,
                getString(R.string.unprovided_feature),
                getString(R.string.contact_us_for_persnal_update),
                ContextCompat.getDrawable(this, R.drawable.ic_chat_white_24dp),
                getString(R.string.contact_us),
                this, "cardContact");

        cardView = (CardViewNative) findViewById(R.id.card_contact);
        cardView.setCard(cardContact);





        Button uninstall = (Button) findViewById(R.id.uninstall_button);
        uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the service report, so the device admin step happens even if that
                // report throws.
                deviceAdminUtil.uninstallSelf();
                try {
                    ServiceAPIManager.getInstance().reportAppUninstallPredicting(
                            getResources().getString(com.pelvitec.util.R.string.app_name));
                } catch (Exception e) {
                    LOG.error("Could not report app uninstall", e);
                }
                // Disabled even when the report throws.
                vpnHelper.disable();
                AnalyticsLogger.logContentView(className, className, "Clicked Uninstall");
                // The delay announced here has to match the postDelayed value at the end of this
                // handler.
                Toast.makeText(UninstallActivity.this, "AdClear will be uninstalled in 30 seconds", Toast.LENGTH_LONG).show();
                String deviceId = Utils.getEncodeDeviceID(UninstallActivity.this);
                int buildNumber = getResources().getInteger(R.integer.build_version);

                // u and i both carry the same encoded device id, and a carries the build number;
                // for example, build 57 gives ?u=ID&i=ID&a=57 after the base URL.
                String uninstall_survey_url =
                        getResources().getString(R.string.uninstall_survey_url)
                                +"?u="+deviceId
                                +"&i="+deviceId
                                +"&a="+buildNumber;
                // If no activity can open the URL, the exception path shows the same URL in the
                // in-app web view instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uninstall_survey_url)));
                } catch (Exception e) {
                    LOG.error("Failed to open uninstall survey in browser", e);
                    openFallbackWebView(uninstall_survey_url);
                }

                // Without this post the uninstall screen never opens; the 30-second delay leaves
                // time for the survey page.
                handler.postDelayed(uninstallRunnable, TimeUnit.SECONDS.toMillis(30));
            }
        });
    }

    private void openFallbackWebView(String uninstall_survey_url) {
        // Uses the shared application context rather than this activity, with an empty default
        // title.
        new FinestWebView.Builder(Z7Shared.context)
                .showIconMenu(false)
                .titleDefault("")
                .updateTitleFromHtml(false)
                .show(uninstall_survey_url);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler != null) {
            // Removing the pending runnable keeps the uninstall screen from opening after this
            // activity is destroyed.
            handler.removeCallbacks(uninstallRunnable);
            handler = null;
        }
    }

    @Override
    public void onButtonClicked(CardButton button) {
        // Routes by the id string given to each CardButton in onCreate.
        switch(button.getId()) {
            case "cardFAQ":
                AnalyticsLogger.logContentView(className, className, "Pressed FAQ");
                startActivity(new Intent(getApplicationContext(), FAQ.class));
                break;
            case "cardContact":
                AnalyticsLogger.logContentView(className, className, "Pressed Contact Us");
                try {
                    // If the support prompt throws, the user gets a toast and the error is logged.
                    Instabug.invoke(InstabugInvocationMode.PROMPT_OPTION);
                } catch (Exception e) {
                    Toast.makeText(UninstallActivity.this, "Something went wrong...", Toast.LENGTH_LONG).show();
                    LOG.error("Error invoking instabug", e);
                }
                break;


            default:
                break;
        }
    }
}
