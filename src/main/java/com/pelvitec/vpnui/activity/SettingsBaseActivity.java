/*
 * Supplies shared behaviour for settings screens: one dark gray for the snackbar, navigation bar
 * and status bar, back navigation from the home button, immersive hiding of the navigation bar,
 * and a certificate dialog flow. showFirefoxCertDialog shows a CheckBoxDialogFragment tagged
 * firefoxCertDialog. Acting as that dialog's listener, this class routes the button callbacks by
 * tag: install opens an FAQ page, cancel dismisses the dialog, and the checkbox state goes to
 * Z7Prefs.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.dialogs.CheckBoxDialogFragment;
import com.thefinestartist.finestwebview.FinestWebView;

/**
 * Handles UI operations which are common to the settings activities
 */
public abstract class SettingsBaseActivity extends VPNBaseActivity implements CheckBoxDialogFragment.OnDialogFragmentClickListener {



    @Override
    protected int getSnackBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.sysDkGray);
    }

    @Override
    protected int getNavigationBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.sysDkGray);
    }

    @Override
    protected int getStatusBarColor() {
        return ContextCompat.getColor(getApplicationContext(), R.color.sysDkGray);
    }




    /**
     * Home, the toolbar up arrow, goes back; any other item is passed to the superclass, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId())
        {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void hideNavigationBar() {
        // Immersive sticky mode is available since API version 19.
        if (Build.VERSION.SDK_INT > 18){
            // In sticky immersive mode a swipe shows the bars only briefly, after which they hide
            // again.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }


    /**
     * Get description for install/remove cert
     */
    public String getInstallCertToolbarTitle() {

        // isCertInstalled picks the title: installed gives the remove text, otherwise the install
        // text.
        String description = isCertInstalled() ? getString(R.string.remove_trusted_certificate)
                : getString(R.string.install_trusted_certificate);

        return description;
    }



    public void showFirefoxCertDialog() {
        CheckBoxDialogFragment dialog;

        dialog = CheckBoxDialogFragment.newInstance(activity.getString(R.string.pref_title_install_browser_certificate),
                activity.getString(R.string.pref_summary_install_browser_certificate),
                activity.getString(R.string.install),
                activity.getString(R.string.cancel),
                false,
                getString(R.string.firefox_cert_checkbox_text));




        // Skips showing while finishing. showAllowingStateLoss also lets the commit go through
        // after state has been saved, without the usual IllegalStateException.
        if (!isFinishing()) {
            dialog.showAllowingStateLoss(getFragmentManager(), "firefoxCertDialog");
        }
    }

    @Override
    public void onPosBtnClicked(CheckBoxDialogFragment f) {

        // The tag given in showFirefoxCertDialog is the key here and in onNegBtnClicked, so a
        // rename must change all three places. A switch on a String throws NullPointerException on
        // a null tag.
        switch(f.getTag()) {
            case "firefoxCertDialog":
                /* create intent object */
                Intent myIntent = new Intent(this, FAQItem.class);

                myIntent.putExtra("RESOURCE_ID", R.layout.faq_firefox_cert);
                startActivity(myIntent);


                break;
            default:
                break;
        }
    }

    @Override
    public void onNegBtnClicked(CheckBoxDialogFragment f) {

        switch(f.getTag()) {


            case "firefoxCertDialog":
                f.dismissAllowingStateLoss();
                break;
            default:
                break;
        }

    }


    @Override
    public void onCheckBoxClicked(CheckBoxDialogFragment f, boolean isChecked) {
        // Stored on every checkbox click, whatever the dialog's tag.
        Z7Prefs.setFirefoxCertificateDialogShown(this, isChecked);
    }


    @Override
    public void showWebview(String title, String url) {

        AnalyticsLogger.logContentView(mClassname, mClassname, "Viewing " + title);
        LOG.debug("Opening webview " + title);
        // The title stays fixed because updateTitleFromHtml is off.
        new FinestWebView.Builder(this)
                .titleDefault(title)
                .updateTitleFromHtml(false)
                .showIconMenu(false)
                .show(url);


    }

}
