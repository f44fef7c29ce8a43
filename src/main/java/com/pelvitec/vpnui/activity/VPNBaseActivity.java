/*
 * Ties activities to VPN state: onCreate creates a VPNHelper and registers a VPNStatusReceiver on
 * the application context, and onDestroy unregisters it there. The receiver calls onVPNEnabled and
 * onVPNDisabled. These pass the change to vpnBaseActivityListener when one is set and the activity
 * is not finishing, and activity results go to the helper.
 */
package com.pelvitec.vpnui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.util.VPNHelper;

/**
 * Handles UI operations which are common to multiple top level activities
 */
public abstract class VPNBaseActivity extends BaseActivity implements VPNStatusReceiver.Callback {


    /**
     * Created in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected VPNHelper vpnHelper;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnHelper = new VPNHelper(this);
        LOG.debug("onCreate");
        vpnStatusReceiver = new VPNStatusReceiver(this);
        // Registered on the application context, and unregister in onDestroy uses the same
        // context.
        vpnStatusReceiver.register(getApplicationContext());



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vpnStatusReceiver.unregister(getApplicationContext());


    }

    private Dialog pendingDialog;
    /**
     * Public and optional; both VPN callbacks check it for null before use.
     */
    public VPNBaseActivityListener vpnBaseActivityListener;

    /**
     * VPN status changes are received through broadcast intents
     */
    private VPNStatusReceiver vpnStatusReceiver;


    @Override
    public void onVPNEnabled() {
        if (!isFinishing()) {
            LOG.debug("VPN enabled, activating app");
            AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Enabled_Activating_App");
            // Dismissed only while still showing, and the reference is cleared in either case.
            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
            pendingDialog = null;
            if (vpnBaseActivityListener != null) {
                vpnBaseActivityListener.VPNEnabled();
            }
        }
    }

    @Override
    public void onVPNDisabled(int reason) {

        if (!isFinishing()) {
            LOG.debug("VPN was disabled, deactivating app");
            AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Disabled_Deactivating_App");
            if (vpnBaseActivityListener != null) {
                vpnBaseActivityListener.VPNDisabled();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Every result goes to vpnHelper, whatever the request code.
        vpnHelper.onActivityResult(requestCode, resultCode, data);
    }

}
