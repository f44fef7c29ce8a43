/*
 * Binds one app row of the ad-block list. The constructor looks up the row's views and attaches
 * the click handlers. The adapter then assigns sslApp and calls setBlockStatus or
 * setBypassedStatus, plus setHelpButton, to paint the row for that app. Toggling the switch writes
 * the new state into the SSLApp, repaints the label, raises the VPN restart flag, logs the change
 * and pushes it to the service manager. Tapping the row passes the app and its position to the
 * listener held by BaseViewHolder. Every handler reads sslApp, so it must be set before the row
 * can be clicked.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.instabug.library.Instabug;
import com.instabug.library.user.UserEventParam;
import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.activity.AppManagement;
import com.pelvitec.vpnui.adapters.AdBlockAppsAdapter;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.dialogs.SimpleDialogFragment;

public class AppViewHolder extends BaseViewHolder<AppViewHolder.OnAppClickedListener>
        implements SimpleDialogFragment.OnDialogFragmentClickListener {
    private static final Logger logger = Logger.getLogger(AppViewHolder.class);

    public SwitchCompat switchButton;
    public ImageView appIcon;
    public TextView appName;
    public TextView packageName;
    public SSLApp sslApp;
    public ImageButton helpButton;
    public View view;


    public AppViewHolder(final View itemView, AdBlockAppsAdapter adapter) {
        super(adapter, itemView);

        switchButton = (SwitchCompat)itemView.findViewById(R.id.switch_button);
        appIcon = (ImageView)itemView.findViewById(R.id.app_icon);
        appName = (TextView)itemView.findViewById(R.id.app_name);
        packageName = (TextView)itemView.findViewById(R.id.package_name);
        helpButton = (ImageButton)itemView.findViewById(R.id.help_button);

        view = itemView;
        view.setVisibility(View.VISIBLE);
        // Hidden by default; setHelpButton shows it only for block-forbidden apps.
        helpButton.setVisibility(View.GONE);

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already flipped when onClick runs, so isChecked() is the new
                // state the user chose.
                sslApp.setIsBlocked(switchButton.isChecked());
                setBlockStatus(switchButton.isChecked());

                // Only raises the static restart flag on AppManagement; no restart happens in this
                // handler.
                AppManagement.restartVPN = true;
                Instabug.logUserEvent("USER_UPDATED_BLOCK_APP_EVENT",
                        new UserEventParam().setKey("APP_PACKAGE").setValue(sslApp.getPackageName()),
                        new UserEventParam().setKey("BLOCK_STATE").setValue(switchButton.isChecked() + ""));

                AnalyticsLogger.logUserUpdatedBlockedApp(sslApp.getPackageName(), switchButton.isChecked());


                // A failure to push the state to the service is only logged, and the SSLApp and
                // the switch keep the new state either way.
                try {
                    ServiceAPIManager.getInstance().setAppAdBlocked(sslApp.getPackageName(), switchButton.isChecked());
                } catch (Exception e) {
                    logger.error(e);
                }

                // The certificate dialog is offered only when a listed Firefox browser has just
                // been blocked, the certificate is installed and the Z7Prefs flag says the dialog
                // was not shown yet.
                if (sslApp.getIsBlocked() && Utils.firefoxBrowsers.contains(sslApp.getPackageName()) && Utils.isCertInstalled() &&
                        !Z7Prefs.getFirefoxCertificateDialogShown(itemView.getContext())) {
                    // The context is cast to AppManagement, so under any other host the cast fails
                    // and the error is only logged.
                    try {
                        ((AppManagement) itemView.getContext()).showFirefoxCertDialog();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logContentView(AppManagement.class.getSimpleName(), "OnAppOpen ", " App: " + sslApp.getPackageName());
                // getActivityInstance() is the adapter cast to OnAppClickedListener, so the
                // adapter itself handles the tap.
                getActivityInstance().onAppClicked(sslApp, getAdapterPosition());
            }
        });
    }

    /**
     * Re-enables the switch and resets the text colour on every call, so a row last painted by
     * setBypassedStatus or in the warning colour does not keep that look. Label choice: a blocked
     * app that needs SSL, with the certificate installed, gets the HTTPS warning in the primary
     * colour. Other blocked apps get the blocking text. Unblocked apps with ad networks get the
     * ad-network note, and anything else gets an empty label.
     */
    public void setBlockStatus(boolean isBlocked) {
        switchButton.setEnabled(true);
        switchButton.setChecked(isBlocked);
        packageName.setTextColor(ContextCompat.getColor(view.getContext(), R.color.sysBlack));

        if (isBlocked) {
            if (sslApp.isSSLRequired() && AppManagement.isCertInstalled) {
                packageName.setText(R.string.https_filtering_warning);
                packageName.setTextColor(ContextCompat.getColor(view.getContext(), com.pelvitec.proxy.R.color.colorPrimary));
            } else {
                packageName.setText(R.string.blocking_ads_list);
            }
        } else if (sslApp.isHasAdNetworks()) {
            packageName.setText(R.string.ad_network_message);
        } else {
            packageName.setText("");
        }
    }

    /**
     * Shows the app as bypassed: unchecked and disabled so the user cannot toggle it, with the
     * bypass label in the default colour.
     */
    public void setBypassedStatus() {
        switchButton.setChecked(false);
        switchButton.setEnabled(false);
        packageName.setText(R.string.bypassed_app_list);
        packageName.setTextColor(ContextCompat.getColor(view.getContext(), R.color.sysBlack));
    }

    @Override
    public void onConfirmClick(SimpleDialogFragment fragment) {
        // Closes the bypass explanation dialog, allowing state loss in case the activity has
        // already saved its state.
        fragment.dismissAllowingStateLoss();
    }

    /**
     * Both branches set the visibility explicitly, so a reused row never keeps the button from a
     * previous app.
     */
    public void setHelpButton() {
        if (sslApp.getIsBlockForbidden()) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SimpleDialogFragment fragment = SimpleDialogFragment.newInstance(
                            Utils.getBypassReason(sslApp.getPackageName()), view.getContext().getString(R.string.got_it_button));

                    Activity activity = Utils.getActivity(v.getContext());

                    // No dialog is shown when the context yields no activity or that activity is
                    // finishing.
                    if (activity != null && !activity.isFinishing()) {
                        fragment.showAllowingStateLoss(activity.getFragmentManager(), "bypassAppExplanationDialog");
                    }
                }
            });
        } else {
            helpButton.setVisibility(View.GONE);
        }
    }

    public interface OnAppClickedListener {
        void onAppClicked(SSLApp sslApp, int adapterPosition);
    }

}
