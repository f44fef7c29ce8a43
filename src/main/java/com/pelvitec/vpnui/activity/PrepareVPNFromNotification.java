/*
 * Invisible helper activity that turns the VPN on from a notification. onCreate checks for consent
 * and hands enabling to VPNHelper. It then either finishes at once or waits for the consent
 * result, which it passes back to VPNHelper before finishing.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.pelvitec.vpnui.util.VPNHelper;

/**
 * Started by the "enable VPN" button of the VPN-disabled notification. It shows nothing of its
 * own: it asks for VPN consent when the app has none, enables the VPN and finishes.
 */
public class PrepareVPNFromNotification extends Activity {

    private VPNHelper vpnHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnHelper = new VPNHelper(this);
        // Without consent enable() opens the system dialog, and its answer comes back below.
        boolean prepared = VpnService.prepare(this) == null;
        vpnHelper.enable();
        // Finishing here while consent is missing would drop the dialog's result, so the activity
        // stays until onActivityResult.
        if (prepared) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        vpnHelper.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
